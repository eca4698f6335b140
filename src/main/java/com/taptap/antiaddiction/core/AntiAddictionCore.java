/*
 * Runs the anti-addiction flow behind AntiAddictionKit, holding all state in static fields. init
 * builds the user, time-counting and pay-limit services and the HTTP stack. authenticate logs the
 * user in through UserService; on success checkState fetches the play state and turns it into
 * callback codes and platform tips. Every result reaches the game through
 * notifyAntiAddictionMessage, which posts to a main-looper Handler so onAntiAddictionResult runs
 * on the UI thread. init must run before the other entry points because they use the services it
 * creates, and a second init call is ignored.
 */
package com.taptap.antiaddiction.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taptap.antiaddiction.OnResultListener;
import com.taptap.antiaddiction.dao.RegionDao;
import com.taptap.antiaddiction.entity.AntiUserInfo;
import com.taptap.antiaddiction.entity.SubmitPlayLogResult;
import com.taptap.antiaddiction.entity.ThreeTuple;
import com.taptap.antiaddiction.entity.Tuple;
import com.taptap.antiaddiction.mock.MockDataInterceptor;
import com.taptap.antiaddiction.net.converter.GsonConverterFactory;
import com.taptap.antiaddiction.service.PayLimitService;
import com.taptap.antiaddiction.service.UserService;
import com.taptap.antiaddiction.service.counttime.CountTimeService;
import com.taptap.antiaddiction.settings.AntiAddictionSettings;
import com.taptap.antiaddiction.uiinterface.AccountLimitTipEnum;
import com.taptap.antiaddiction.uiinterface.StrictTypeEnum;
import com.taptap.antiaddiction.utils.FileUtils;
import com.taptap.antiaddiction.utils.LogUtil;
import com.taptap.antiaddiction.utils.Utils;
import com.taptap.antiaddiction.ws.IReceiveMessage;
import com.taptap.antiaddiction.ws.WebSocketManager;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.logging.HttpLoggingInterceptor;
import com.taptap.skynet.okhttp3.Interceptor;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.Response;
import com.taptap.skynet.retrofit2.Retrofit;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AntiAddictionCore {
    /**
     * Intent action used by checkVersion, which reports true when at least one installed activity
     * resolves it with a default match.
     */
    private static final String USER_ACTION = "com.play.taptap.AntiAddiction.Action";
    /**
     * Set only as the last step of init; it blocks re-initialisation and is what checkInited
     * reports.
     */
    private static volatile boolean sdkInited = false;// 用来验证是否已经进行初始化

    /**
     * Set by AntiAddictionKit.gameStarted and gameStoped; onResume does nothing while it is false,
     * so a lifecycle resume before the game has started starts no timer or socket.
     */
    public static boolean isGameStarted = false;

    /**
     * Weak so the SDK does not keep the Activity alive; get() returns null once the Activity is
     * collected, which authenticate checks before reading operator info.
     */
    public static WeakReference<Activity> activityWeakReference;
    /**
     * Receives every code that mainHandler forwards; assigned in init.
     */
    private static AntiAddictionKit.AntiAddictionCallback antiAddictionCallback;

    private static UserService userService;
    private static CountTimeService countTimeService;
    private static PayLimitService payLimitService;

    /**
     * Stored by authenticate and passed to WebSocketManager on each onResume.
     */
    private static String gameClientId;
    private static String gameName;
    private static final String XD_SDK_BASE_URL = "https://api.vendor.example";
    private static final String ACCESSTOKEN_TYPE_BEARER = "Bearer";
    /**
     * Copied from the third value of each check result; when true, pay checks report no limit, pay
     * submissions report success at once, and onResume and onStop skip timing and the socket.
     */
    private static boolean isForeign;

    /**
     * Bound to the main looper, so the game's callback runs on the UI thread whichever thread
     * posted the code. Codes missing from the switch, such as CALLBACK_CODE_SWITCH_ACCOUNT, are
     * dropped without reaching the callback.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int code = msg.what;
            switch (code) {
                case AntiAddictionKit.CALLBACK_CODE_CHECK_SUCCESS:
                    // useAutoCall only adds a debug log here; the callback fires either way.
                    if (AntiAddictionKit.useAutoCall) {
                        LogUtil.logd("aak", "CALLBACK_CODE_CHECK_SUCCESS");
                    }
                    antiAddictionCallback.onAntiAddictionResult(code, "");
                    break;
                case AntiAddictionKit.CALLBACK_CODE_NIGHT_STRICT:
                case AntiAddictionKit.CALLBACK_CODE_TIME_LIMIT:
                case AntiAddictionKit.CALLBACK_CODE_SUBMIT_PAY_SUCCESS:
                case AntiAddictionKit.CALLBACK_CODE_SUBMIT_PAY_FAIL:
                case AntiAddictionKit.CALLBACK_CODE_PAY_LIMIT:
                case AntiAddictionKit.CALLBACK_CODE_PAY_NO_LIMIT:
                case AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS:
                    antiAddictionCallback.onAntiAddictionResult(code, "");
                    break;
            }
        }
    };

    /**
     * As checkState reads it, the first value says whether to act on the result, the second is the
     * server's play-log result and the third is the foreign flag.
     */
    public interface CheckStateCallback {
        void onCheckFinished(ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> result);
    }

    /**
     * 初始化方法
     *
     * @param activity 当前Activity
     * @param baseUrl  防沉迷服务地址
     * @param aacb     防沉迷结果回调
     */
    public static void init(Activity activity, String baseUrl, AntiAddictionKit.AntiAddictionCallback aacb) {
        // An early return keeps the services and callback from the first call in place.
        if (sdkInited) {
            LogUtil.loge("-------sdk has init------");
            return;
        }
        activityWeakReference = new WeakReference<>(activity);
        AntiAddictionSettings.init(activityWeakReference.get().getApplicationContext());
        // userService is created first because CountTimeService takes it as a dependency.
        userService = new UserService(activityWeakReference);
        countTimeService = new CountTimeService(activityWeakReference, userService);
        payLimitService = new PayLimitService();
        antiAddictionCallback = aacb;
        initSkynet(baseUrl);
        // Set last, so checkInited still reports false if any earlier step throws.
        sdkInited = true;
    }

    /**
     * Builds one OkHttp builder and registers two Retrofit instances with it, one on baseUrl and
     * one on the fixed vendor URL. Application interceptors run in the order they are added. The
     * debug logger therefore sees the request before the Authorization header is attached, and the
     * mock interceptor, added last, sees it afterwards.
     */
    private static void initSkynet(String baseUrl) {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        if (AntiAddictionKit.isDebug()) {
            okHttpClientBuilder.addInterceptor(loggingInterceptor);
        }

        okHttpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request;
                // The token is read on every request, so a later authenticate changes the header
                // of all following calls. With no user or an empty token, the request goes out
                // unchanged.
                if (userService.currentUser != null && !TextUtils.isEmpty(userService.currentUser.accessToken)) {
                    request = chain.request().newBuilder()
                            .header("Authorization", ACCESSTOKEN_TYPE_BEARER + " " + userService.currentUser.accessToken)
                            .build();
                } else {
                    request = chain.request();
                }
                return chain.proceed(request);
            }
        });

        if (AntiAddictionSettings.getInstance().mockData) {
            okHttpClientBuilder.addInterceptor(new MockDataInterceptor(new MockDataInterceptor.MockResponseGenerator() {
                @Override
                public String getLocalResponse(Interceptor.Chain chain) {
                    return getMockResponse(chain);
                }
            }));
        }

        OkHttpClient client = okHttpClientBuilder.build();
        Retrofit antiAddictionRetrofit = new Retrofit.Builder().baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The second client is built from the same builder, so it carries the same logging, auth
        // and mock interceptors.
        Retrofit xdSdkRetrofit = new Retrofit.Builder()
                .baseUrl(XD_SDK_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build();

        Skynet.getInstance().registerRetrofit(Skynet.RETROFIT_FOR_ANTII_ADDICTION, antiAddictionRetrofit);
        Skynet.getInstance().registerRetrofit(Skynet.RETROFIT_FOR_XDSDK, xdSdkRetrofit);
    }

    /**
     * Picks an asset file by substring match on the full request URL, for example any URL
     * containing /v3/fcm/get_config gets get_config.json. Unmatched URLs return an empty string.
     */
    private static String getMockResponse(Interceptor.Chain chain) {
        String urlString = chain.request().url().url().toString();
        LogUtil.logd("aak", "getMockResponse " + urlString);
        if (urlString.contains("/v3/fcm/authorizations")) {
            return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(), "authorition.json");
        } else if (urlString.contains("/v3/fcm/get_config")) {
            return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(), "get_config.json");
        } else if (urlString.contains("/v3/fcm/set_play_log")) {
            return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(), "set_play_log.json");
        } else if (urlString.contains("/v3/fcm/get_server_time")) {
            return FileUtils.getJsonFromAssetsFile(activityWeakReference.get(), "get_server_time.json");
        } else {
            return "";
        }
    }

    /**
     * Stores game and clientId, ends time counting for any previous session, reads the operator ID
     * (0 when no Activity is available) and authenticates. On success it runs checkState; on
     * failure it still posts CALLBACK_CODE_LOGIN_SUCCESS, so the game is told to proceed.
     */
    public static void authenticate(String clientToken, String game, String clientId) {
        gameClientId = clientId;
        gameName = game;
        LogUtil.logd("authenticate:game:" + game + ",clientId:" + clientId);

        // countTimeService is null until init has run.
        if (countTimeService != null) {
            countTimeService.unbind(false);
            countTimeService.logout();

        }
        
        int operatorID = 0;
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            operatorID = RegionDao.getOperatorInfo(activityWeakReference.get());
        }
        userService.authenticate(clientToken, game, operatorID, new UserService.AuthenticateCallback() {
            @Override
            public void authenticateSuccess() {
                checkState();
            }

            @Override
            public void authenticateFail() {
                notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS, "");
            }
        });
    }

    /**
     * 检查防沉迷相关状态
     */
    static void checkState() {
        // Without a logged-in user, the game is told to proceed with LOGIN_SUCCESS and no check is
        // made.
        if (userService.currentUser == null) {
            LogUtil.logd("aak", "checked: exception");
            notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS, "");
            return;

        }
        LogUtil.logd("", "checkState begin");
        if (!checkInited()) {
            return;
        }

        CheckStateCallback callback = new CheckStateCallback() {
            @Override
            public void onCheckFinished(ThreeTuple<Boolean, SubmitPlayLogResult, Boolean> result) {
                // isForeign is refreshed on every check and then gates the pay, resume and stop
                // paths.
                isForeign = result.thirdParam;
                LogUtil.logd("aak", "checked:" + result.firstParam + ", second:" + result.secondParam + ", third:" + result.thirdParam);

                // The user is read again because the callback runs after the request, and the user
                // may have changed or been cleared by then.
                AntiUserInfo currentUser = userService.currentUser;
                if (currentUser == null) {
                    LogUtil.logd("aak", "checked: exception");
                    notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS, "");
                    return;
                }

                // Foreign users get CHECK_SUCCESS then LOGIN_SUCCESS in that order, since the
                // Handler delivers messages first-in first-out.
                if (isForeign) {
                    notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_CHECK_SUCCESS, "");
                    AntiAddictionKit.antiAddictionPlatformInter.dismissProgress();
                    notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS, "");
                    return;
                } else {
                    AntiAddictionKit.antiAddictionPlatformInter.dismissProgress();
                    boolean needShowTip = result.firstParam;
                    SubmitPlayLogResult submitPlayLogResult = result.secondParam;
                    if (needShowTip) {
                        // Remaining time is stored before any tip is built from the same result.
                        userService.updateUserRemainTime(submitPlayLogResult.remainTime);
                        // accountType  0-未知  1-未成年人 2-青少年 3-青年 4-成年 5-未实名
                        switch (currentUser.accountType) {
                            // Unknown and unverified accounts get texts from local settings; all
                            // other types use the server's title and description.
                            case AntiAddictionKit.USER_TYPE_UNKNOWN:
                            case AntiAddictionKit.USER_TYPE_UNREALNAME:
                                processOnUnRealResult(result.secondParam, currentUser);
                                break;

                            default:
                                processOnCheckResult(result.secondParam, currentUser);
                                break;
                        }
                    } else {
                        notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS, "");
                    }
                }
            }
        };
        userService.checkUserState(callback);
    }

    private static boolean checkVersion() {
        LogUtil.logd("checkVersion invoke");
        return activityWeakReference.get().getPackageManager()
                .queryIntentActivities(new Intent(USER_ACTION), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Rounds seconds up to whole minutes: 61 gives 2, 120 gives 2 and 0 gives 0.
     */
    private static int getMinute(int seconds) {
        int minutes = seconds / 60;
        if ((seconds % 60) != 0) {
            minutes = minutes + 1;
        }
        return minutes;
    }

    /**
     * Checks run in this order: foreign, no user, adult. Each of the three posts PAY_NO_LIMIT
     * directly. Only non-adult users go to PayLimitService with the amount and current game.
     */
    static void checkPayLimit(int amount) {
        if (isForeign) {
            notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_PAY_NO_LIMIT, "");
            return;
        }
        AntiUserInfo currentUser = userService.currentUser;
        if (currentUser == null) {
            notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_PAY_NO_LIMIT, "");
            return;
        }

        if (currentUser.accountType == AntiAddictionKit.USER_TYPE_ADULT) {
            //成年人直接返回不受限
            notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_PAY_NO_LIMIT, "");
            return;
        }

        payLimitService.checkPayLimit(amount, getGame());
    }

    /**
     * Returns an empty string when there is no user or the user has no game.
     */
    private static String getGame() {
        if (Utils.checkIsNull(userService.currentUser) || Utils.checkIsNull(userService.currentUser.game)) {
            return "";
        }
        return userService.currentUser.game;
    }


    /**
     * Foreign users and calls with no user get SUBMIT_PAY_SUCCESS at once without any submission.
     * Unlike checkPayLimit, adults are submitted too.
     */
    static void paySuccess(int amount) {
        if (isForeign) {
            notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_SUBMIT_PAY_SUCCESS, "");
            return;
        }

        if (userService.currentUser == null) {
            notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_SUBMIT_PAY_SUCCESS, "");
            return;
        }

        payLimitService.submitPayResult(amount, getGame());
    }

    private static boolean checkInited() {
        if (!sdkInited) {
            LogUtil.loge("sdk not init");
        }
        return sdkInited;
    }

    /**
     * Returns early unless the game has started, the SDK is initialised, the user is not foreign
     * and a user is logged in.
     */
    static void onResume() {
        if (!isGameStarted) {
            return;
        }
        if (!checkInited()) {
            return;
        }
        LogUtil.logd("aak", "onResume");

        if (isForeign) {
            return;
        }

        if (userService.currentUser == null) {
            return;
        }

        LogUtil.logd("aak", "useAutoCall:" + AntiAddictionKit.useAutoCall + " accountType:" + userService.currentUser.accountType);
        // Play time is counted for non-adults always, and for adults only when useAutoCall is on.
        if (AntiAddictionKit.useAutoCall || userService.currentUser.accountType != AntiAddictionKit.USER_TYPE_ADULT) {
            // A null Activity is only logged; the timer is still started.
            if (activityWeakReference.get() == null) {
                LogUtil.loge("onResume check activity is null ,please init first");
            }
            countTimeService.gameStarted();
        }

        // The socket is opened on every qualifying resume, adults included, with the current
        // token. Connection changes go to the platform through webSocketStatusChanged, and
        // incoming messages are only logged.
        WebSocketManager.getInstance().init(userService.currentUser.accessToken, gameClientId, gameName, new IReceiveMessage() {
            @Override
            public void onClose() {
                LogUtil.logd("IReceiveMessage onClose");
                AntiAddictionKit.antiAddictionPlatformInter.webSocketStatusChanged(false);
            }

            @Override
            public void onMessage(String message) {
                LogUtil.logd("IReceiveMessage onMessage:" + message);
            }

            @Override
            public void onConnectSuccess() {
                LogUtil.logd("IReceiveMessage onConnectSuccess");
                AntiAddictionKit.antiAddictionPlatformInter.webSocketStatusChanged(true);
            }

            @Override
            public void onConnectFailed() {
                LogUtil.logd("IReceiveMessage onConnectFailed");
                AntiAddictionKit.antiAddictionPlatformInter.webSocketStatusChanged(false);
            }
        });
    }

    /**
     * Unlike onResume, this does not check isGameStarted, so a lifecycle stop also stops the
     * timer, hides the count-down popup and closes the socket.
     */
    public static void onStop() {
        if (!checkInited()) {
            return;
        }
        LogUtil.logd("aak", "onStop");
        if (isForeign) {
            return;
        }
        countTimeService.gameStoped();
        AntiAddictionKit.antiAddictionPlatformInter.dismissCountTimePop(false);
        WebSocketManager.getInstance().close();

    }

    static String getSdkVersion() {
        return "1.2.1";
    }

    /**
     * 注销调用
     */
    static void logout() {
        // Runs without checkInited, so it needs init to have created countTimeService.
        countTimeService.logout();
        WebSocketManager.getInstance().close();
    }

    public static AntiUserInfo getCurrentUser() {
        return userService.currentUser;
    }

    /**
     * When restrictType is positive and checkUser is true, the code depends on restrictType and
     * remaining time. Type 1 with no time left gives NIGHT_STRICT; any other type with no time
     * left gives TIME_LIMIT; time left gives CHECK_SUCCESS. A limit tip is then shown. When
     * restrictType is positive and checkUser is false, a blocking tip is shown. When restrictType
     * is 0 or less, codes are posted only if checkUser is true and time remains.
     */
    private static void processOnCheckResult(SubmitPlayLogResult result, AntiUserInfo currentUser) {
        if (result.restrictType > 0) {
            if (result.checkUser) {
                AccountLimitTipEnum accountLimitTipEnum;
                int restrictType = result.restrictType;
                if (restrictType == 1) {
                    if (result.remainTime <= 0) {
                        accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT;
                        notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_NIGHT_STRICT, "");
                    } else {
                        accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT;
                        notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_CHECK_SUCCESS, "");
                    }
                } else {
                    if (result.remainTime <= 0) {
                        accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_STRICT;
                        notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_TIME_LIMIT, "");
                    } else {
                        accountLimitTipEnum = AccountLimitTipEnum.STATE_CHILD_ENTER_NO_LIMIT;
                        notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_CHECK_SUCCESS, "");
                    }
                }

                // ${remaining} becomes whole minutes rounded up; for example remainTime 90 gives
                // "2".
                String content = result.description.replace("${remaining}", String.valueOf(getMinute(result.remainTime)));
                AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(accountLimitTipEnum, result.title, content,
                        result.restrictType, new OnResultListener() {
                            @Override
                            public void onResult(int resultCode, String resultData) {
                            }
                        });

            } else {
                AccountLimitTipEnum accountShowState;
                StrictTypeEnum strictTypeEnum;
                int restrictType = result.restrictType;
                // Only type 2 counts as a time limit here; every other positive type is treated as
                // the night restriction.
                if (restrictType != 2) {
                    strictTypeEnum = StrictTypeEnum.STRICT_TYPE_NIGHT_STRICT;
                    accountShowState = AccountLimitTipEnum.SHOW_STATE_ANTI;
                    notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_NIGHT_STRICT, "");
                } else {
                    strictTypeEnum = StrictTypeEnum.STRICT_TYPE_TIME_LIMIT;
                    accountShowState = AccountLimitTipEnum.SHOW_STATE_ANTI;
                    notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_TIME_LIMIT, "");
                }

                AntiAddictionKit.antiAddictionPlatformInter.showAccountTip(accountShowState, strictTypeEnum, result.title, result.description, new OnResultListener() {
                    @Override
                    public void onResult(int resultCode, String resultData) {
                        // Any result from this tip ends the process, whatever resultCode the
                        // platform returns.
                        System.exit(0);
                    }
                });

            }
        } else {
            // With checkUser false, or no time left, nothing is posted on this branch.
            if (result.checkUser) {
                if (result.remainTime > 0) {
                    notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_CHECK_SUCCESS, "");
                    notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_LOGIN_SUCCESS, "");
                }
            }
        }
    }

    /**
     * Builds the tip for unknown or unverified accounts from settings feedback, keyed by account
     * type and a numeric case. A remainTime of exactly 0 selects limit strategy 1 and posts
     * TIME_LIMIT. Otherwise strategy 0 is used and CHECK_SUCCESS is posted, with the key chosen by
     * whether any time has been spent.
     */
    private static void processOnUnRealResult(SubmitPlayLogResult result, AntiUserInfo currentUser) {
        final AntiAddictionSettings settings = AntiAddictionSettings.getInstance();
        Tuple feedback;
        int restrictStategy;
        final AccountLimitTipEnum tipEnum;
        if (result.remainTime == 0) {
            restrictStategy = 1;
            tipEnum = AccountLimitTipEnum.STATE_ENTER_LIMIT;
            if (result.restrictType == 1) {
                // Case 10 is tried first for restrictType 1, falling back to case 9 when settings
                // have no entry for it.
                feedback = settings.getAntiAddictionFeedBack(currentUser.accountType, 10);
                if (feedback == null) {
                    feedback = settings.getAntiAddictionFeedBack(currentUser.accountType, 9);
                }
            } else {
                feedback = settings.getAntiAddictionFeedBack(currentUser.accountType, 9);
            }
            notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_TIME_LIMIT, "");
        } else {
            restrictStategy = 0;
            tipEnum = AccountLimitTipEnum.STATE_ENTER_NO_LIMIT;
            if (result.costTime == 0) {
                feedback = settings.getAntiAddictionFeedBack(currentUser.accountType, 7);
                notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_CHECK_SUCCESS, "");
            } else {
                feedback = settings.getAntiAddictionFeedBack(currentUser.accountType, 8);
                notifyAntiAddictionMessage(AntiAddictionKit.CALLBACK_CODE_CHECK_SUCCESS, "");
            }
        }
        // The feedback tuple holds the title first and the content template second; both are cast
        // to String.
        String content = ((String) feedback.secondParam).replace("${remaining}",
                String.valueOf(getMinute(result.remainTime)));
        String title = (String) feedback.firstParam;
        AntiAddictionKit.antiAddictionPlatformInter.showAccountLimitTip(tipEnum, title, content, restrictStategy,
                new OnResultListener() {
                    @Override
                    public void onResult(int resultCode, String resultData) {
                    }
                });
    }

    /**
     * obtainMessage draws from the message pool, and sendMessage makes this callable from any
     * thread. msgInfo is stored, but the handler always passes an empty string to the game.
     */
    public static void notifyAntiAddictionMessage(int msgType, String msgInfo) {
        Message message = mainHandler.obtainMessage();
        message.what = msgType;
        message.obj = msgInfo;
        mainHandler.sendMessage(message);
    }

}
