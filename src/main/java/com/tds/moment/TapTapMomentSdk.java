/*
 * Gives the host app a static entry point for opening and closing the moment dialog and for
 * publishing content to it. initSdk stores the activity and client id, registers a network client
 * and lifecycle callbacks, and maps broadcast actions from the dialog to numeric codes on one
 * caller-supplied callback. Each open and publish method calls checkInit and packs its arguments
 * into JSON. openTapMoment then wraps that JSON in a Bundle for
 * TapTapMomentPlatform.showMomentDialog. initSdk must run first, or checkInit throws.
 * getNoticeData fetches a token through model and passes it to NoticeHandler.
 */
package com.tds.moment;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.tds.common.isc.IscServiceManager;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.net.intercerptor.AddXUAInterceptor;
import com.tds.common.reactor.exceptions.FlowException;
import com.tds.common.utils.GUIDHelper;
import com.tds.moment.utils.SimpleLocalBroadcastManager;
import com.tds.moment.view.Alert;
import com.tds.moment.view.BottomSheet;
import com.tds.moment.view.FilePicker;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapTapMomentSdk {

    /**
     * 直接弹窗
     */
    static int MOMENT_TYPE_COMMON = MomentComponent.COMMON.type;

    /**
     * 发布动态组件
     */
    static int MOMENT_TYPE_PUBLISH_CONTENT = MomentComponent.MOMENT.type;

    /**
     * 发布视频动态组件
     */
    static int MOMENT_TYPE_PUBLISH_VIDEO = MomentComponent.VIDEO.type;

    /**
     * 用户个人页组件 ：配置id
     */
    static int MOMENT_TYPE_USER_DOMAIN = MomentComponent.USER.type;

    /**
     * 场景入口组件 ：配置id
     */
    static int MOMENT_TYPE_SCENE_ENTRY = MomentComponent.SCENE.type;


    /**
     * Codes passed as the first argument of TapMomentCallback.onCallback. The receiver registered
     * in initSdk maps the publish, appear/disappear, close and login actions to these codes.
     * getNoticeData and sendNoticeRequest report the notice codes, and initSdk reports the init
     * codes.
     */
    public static final int CALLBACK_CODE_PUBLISH_SUCCESS = 10000;

    public static final int CALLBACK_CODE_PUBLISH_FAIL = 10100;

    public static final int CALLBACK_CODE_PUBLISH_CANCEL = 10200;

    public static final int CALLBACK_CODE_GET_NOTICE_SUCCESS = 20000;

    public static final int CALLBACK_CODE_GET_NOTICE_FAIL = 20100;

    public static final int CALLBACK_CODE_MOMENT_APPEAR = 30000;

    public static final int CALLBACK_CODE_MOMENT_DISAPPEAR = 30100;

    public static final int CALLBACK_CODE_INIT_SUCCESS = 40000;

    public static final int CALLBACK_CODE_INIT_FAIL = 40100;

    public static final int CALLBACK_CODE_ClOSE_CANCEL = 50000;

    public static final int CALLBACK_CODE_ClOSE_CONFIRM = 50100;



    public static final int CALLBACK_CODE_LOGIN_SUCCESS = 60000;


    /**
     * Sent from onActivityPaused, not onActivityStopped, and only for the platform's own activity.
     */
    public static final int CALLBACK_CODE_ON_STOP = 500;

    public static final int CALLBACK_CODE_ON_RESUME = 600;


    public static final String SDK_NAME = "TdsMoment";

    /**
     * Both version values, with SDK_NAME, go into the common headers built by makeCommonHeaders.
     */
    public static final int SDK_VERSION = 10204000;

    public static final String SDK_VERSION_NAME = "1.2.4";

    public static final String TAG = "TapTapMomentSdk";

    /**
     * Set by initSdk. While it is null, checkInit throws. Otherwise it is sent as "client_id" in
     * every dialog Bundle and to the notice request.
     */
    private static String clientId;

    /**
     * Created once in the static initializer and used here only for the token fetch in
     * getNoticeData.
     */
    private static TapTapMomentModel model;

    /**
     * Held weakly, so the SDK does not keep the caller's activity alive. Once the activity is
     * collected, checkInit throws "invalid activity setting".
     */
    private static WeakReference<Activity> activityWeakReference;

    /**
     * May be null. Most dispatch points check for null before calling it.
     */
    private static TapMomentCallback tapMomentListener;

    /**
     * Kept so the next initSdk call can unregister the previous callbacks before registering new
     * ones.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    static {
        model = new TapTapMomentModel();
    }


    /**
     * 设置tap moment 强制横竖屏属性。
     *
     * 可以取值的参数值列表 {@linkplain #ORIENTATION_DEFAULT， #ORIENTATION_SENSOR， #ORIENTATION_PORTRAIT， #ORIENTATION_LANDSCAPE}。
     */
    public static int ORIENTATION_DEFAULT = -1;

    /**
     * These values are public and not final. The chosen one is stored in Config.orientation and
     * sent unchanged as the "orientation" int in the dialog Bundle.
     */
    public static int ORIENTATION_SENSOR = 2;

    /**
     * 设置为纵向展示
     */
    public static int ORIENTATION_PORTRAIT = 1;

    /**
     * 设置为横向展示
     */
    public static int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    public interface TapMomentCallback {
        /**
         * Tap moment页的状态回调
         */
        void onCallback(int code, String content);
    }

    /**
     * Carries only the orientation, which openTapMoment copies into the Bundle. A Config is
     * required: passing null to any open or publish method fails when its orientation is read.
     */
    public static class Config {

        /**
         * 屏幕方向设置，默认为 {@linkplain #ORIENTATION_DEFAULT}
         */
        public int orientation = ORIENTATION_DEFAULT;

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
    }

    /**
     * The two messages tell apart an SDK that was never initialized from one whose activity has
     * since been garbage-collected.
     */
    private static void checkInit() {
        if (activityWeakReference == null || clientId == null) {
            throw new RuntimeException("please init first");
        }

        if (activityWeakReference.get() == null) {
            throw new RuntimeException("invalid activity setting");
        }
    }


    /**
     * 关闭 tap moment 弹窗，弹窗尚未显示时在显示后关闭
     */
    public static void closeMoment() {
        // If the dialog is not yet showing, the close is handed to the platform as a show
        // callback, so it runs once the dialog appears.
        if (TapTapMomentPlatform.isShowing()) {
            BottomSheet.dismissWhenShow();
            TapTapMomentPlatform.closeMomentDialog();
        } else {
            TapTapMomentPlatform.setMomentShowCallback(new Runnable() {
                @Override
                public void run() {
                    BottomSheet.dismissWhenShow();
                    TapTapMomentPlatform.closeMomentDialog();
                }
            });
        }
    }

    /**
     * 关闭tap moment组件
     *
     * @param title        支持自定义弹窗标题
     * @param content      支持自定义弹窗文案
     */
    public static void closeMoment(String title, String content) {
        // A null or empty title or content falls back to a localized string. Each button
        // broadcasts a close action, which the initSdk receiver turns into CLOSE_CANCEL or
        // CLOSE_CONFIRM. Confirm also closes the dialog through closeMoment.
        final Alert alert = Alert.newInstance(TextUtils.isEmpty(title) ? Utils.getTranslatedString("dialog_title") : title, TextUtils.isEmpty(content) ? Utils.getTranslatedString("dialog_content") : content, Utils.getTranslatedString("dialog_confirm"), Utils.getTranslatedString("dialog_cancel"), false, new Alert.ClickStub() {
            @Override
            public void onNegative() {
                super.onNegative();
                SimpleLocalBroadcastManager.getInstance().sendBroadcast(TAP_MOMENT_CLOSE_CANCEL_ACTION);
            }

            @Override
            public void onPositive() {
                super.onPositive();
                SimpleLocalBroadcastManager.getInstance().sendBroadcast(TAP_MOMENT_CLOSE_CONFIRM_ACTION);
                closeMoment(); // 确认后关闭 Moment 弹窗
            }
        });
        // The alert uses the fragment manager of the activity given to initSdk. Like closeMoment,
        // it is deferred until the dialog shows.
        if (TapTapMomentPlatform.isShowing()) {
            alert.show(activityWeakReference.get().getFragmentManager(), Alert.TAG);
        } else {
            TapTapMomentPlatform.setMomentShowCallback(new Runnable() {
                @Override
                public void run() {
                    alert.show(activityWeakReference.get().getFragmentManager(), Alert.TAG);
                }
            });
        }
    }

    /**
     * 手动请求 获取公告信息
     */
    public static void getNoticeData() {

        // Notice flow: fetch a token, parse it into an AccessToken, then call sendNoticeRequest.
        // Each failure step reports GET_NOTICE_FAIL with a message.
        model.getAccessToken(true, new TapTapMomentModel.GetTapTokenListener() {
            @Override
            public void onFail(FlowException e) {
                tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, e.getMessage());
            }

            @Override
            public void onSuccess(String token) {
                AccessToken accessToken = null;
                // A null clientId here means initSdk never stored one.
                if (token != null && clientId != null) {
                    try {
                        accessToken = new AccessToken(token);
                    } catch (JSONException e) {
                        tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, "invalid token");
                        // The failure is reported, and no notice request is sent for a malformed
                        // token.
                        return;
                    }

                    sendNoticeRequest(accessToken);
                } else {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, "invalid token or clientId");
                }

            }
        });

    }


    /**
     * 获取SDK版本名称
     *
     * @return 返回版本名称，比如1.2.4
     */
    public static String getSdkVersion() {
        return SDK_VERSION_NAME;
    }

    /**
     * 初始化SDK
     *
     * @param activity 当前调用方的Activity类
     */
    public static void initSdk(Activity activity, String clientId) {
        // The two-argument form treats the app as the CN configuration.
        initSdk(activity, clientId, true);
    }

    public static boolean isCN;

    /**
     * 初始化SDK
     *
     * @param activity  当前调用方的Activity类
     * @param clientId  Client ID
     * @param configCN  是否是国内版本
     */
    public static void initSdk(Activity activity, String clientId, boolean configCN) {
        // isCN is assigned before the activity check, so it changes even when init then fails.
        isCN = configCN;
        // A null activity reports INIT_FAIL only if a callback was set beforehand, and leaves
        // earlier init state as it was.
        if (activity == null) {
            if (tapMomentListener != null) {
                tapMomentListener.onCallback(CALLBACK_CODE_INIT_FAIL, "invalid activity");
            }
            return;
        }

        // This must come before initSkynet, because makeCommonHeaders reads the reference to
        // initialize GUIDHelper.
        activityWeakReference = new WeakReference<>(activity);

        initSkynet();

        TapTapMomentPlatform.init(activity);
        TapTapMomentSdk.clientId = clientId;
        IscServiceManager.register(IscTapMomentService.class);


        // Each initSdk call replaces the lifecycle callbacks of the previous one, so repeated init
        // sends the ON_RESUME and ON_STOP events once.
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Comparing with the platform's activity limits the resume and pause events to
                // that one activity.
                if (activity == TapTapMomentPlatform.getActivity() && tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_ON_RESUME, "");
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == TapTapMomentPlatform.getActivity() && tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_ON_STOP, "");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });


        SimpleLocalBroadcastManager simpleLocalBroadcastManager = SimpleLocalBroadcastManager.getInstance();
        // The previous receiver is unregistered first, the same replace pattern used for the
        // lifecycle callbacks above.
        simpleLocalBroadcastManager.unRegisterReceiver();
        simpleLocalBroadcastManager.registerReceiver(new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(String action, Map<String, String> extras) {
                // Unknown actions are ignored. Only LOGIN_SUCCESS carries content, namely the
                // "token" extra. The other codes send "".
                if (action != null && tapMomentListener != null) {
                    switch (action) {
                        case TAP_MOMENT_PUBLISH_SUCCESS_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_SUCCESS, "");
                            break;
                        case TAP_MOMENT_PUBLISH_FAIL_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_FAIL, "");
                            break;
                        case TAP_MOMENT_PUBLISH_CANCEL_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_PUBLISH_CANCEL, "");
                            break;
                        case TAP_MOMENT_APPEAR_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_MOMENT_APPEAR, "");
                            break;
                        case TAP_MOMENT_DISAPPEAR_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_MOMENT_DISAPPEAR, "");
                            break;
                        case TAP_MOMENT_CLOSE_CANCEL_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_ClOSE_CANCEL, "");
                            break;
                        case TAP_MOMENT_CLOSE_CONFIRM_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_ClOSE_CONFIRM, "");
                            break;
                        case TAP_MOMENT_LOGIN_SUCCESS_ACTION:
                            tapMomentListener.onCallback(CALLBACK_CODE_LOGIN_SUCCESS, extras.get("token"));
                            break;
                    }
                }
            }
        });

        // INIT_SUCCESS fires before localization is configured on the next line, so the callback
        // runs before configSDKLocalize.
        if (tapMomentListener != null) {
            tapMomentListener.onCallback(CALLBACK_CODE_INIT_SUCCESS, "");
        }

        // Configures the localized strings that Utils.getTranslatedString reads, using this
        // language file and the CN flag.
        LocalizeManager.configSDKLocalize(SDK_NAME, activity, "TDSMomentLanguage.json", configCN);
    }

    private static void initSkynet() {
        // Every request from this client gets the common XUA headers through the interceptor. The
        // client is registered with Skynet under SDK_NAME with an empty base URL.
        TdsHttp.Client tdsClient = TdsHttp.newClientBuilder().addInterceptor(new AddXUAInterceptor(makeCommonHeaders())).build();
        TdsApiClient tdsApiClient = new TdsApiClient.Builder().baseUrl("").tdsClient(tdsClient).build();
        Skynet.getInstance().registerTdsClient(SDK_NAME, tdsApiClient);
    }

    private static XUAParams makeCommonHeaders() {
        GUIDHelper.INSTANCE.init(activityWeakReference.get());
        return XUAParams.getCommonXUAParams(SDK_NAME, SDK_VERSION, SDK_VERSION_NAME);
    }

    /**
     * 打开 场景入口 tap moment 动态页
     *
     * @param config
     * @param id 场景入口id
     */
    public static void openSceneEntryMoment(Config config, String id) {
        // The id goes into params under "id". On Android, JSONObject.put with a null value removes
        // the key, so a null id sends "{}".
        checkInit();

        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        openTapMoment(config, MOMENT_TYPE_SCENE_ENTRY, null, params);
    }

    /**
     * 打开tap moment 动态页
     *
     * @param config
     */
    public static void openTapMoment(Config config) {
        // The common dialog is opened with neither data nor params.
        checkInit();
        openTapMoment(config, MOMENT_TYPE_COMMON, null);
    }

    private static void openTapMoment(Config config, int type, JSONObject dataJson) {
        openTapMoment(config, type, dataJson, null);
    }

    /**
     * "data" is always present, as an empty string when there is no JSON, while "params" is added
     * only when given. For example, openUserMoment(config, "42") sends show_type USER, data "" and
     * params {"id":"42"}.
     */
    private static void openTapMoment(Config config, int type, JSONObject dataJson, JSONObject params) {

        Bundle bundle = new Bundle();
        bundle.putString("type", "moment");
        bundle.putString("client_id", clientId);
        bundle.putInt("orientation", config.orientation);
        bundle.putInt("show_type", type);
        String dataStr;
        if (dataJson != null) {
            dataStr = dataJson.toString();
        } else {
            dataStr = "";
        }
        bundle.putString("data", dataStr);
        if (params != null) {
            bundle.putString("params", params.toString());
        }
        TapTapMomentPlatform.showMomentDialog(bundle);
    }

    /**
     * 打开个人页 动态页
     *
     * @param config
     * @param id
     */
    public static void openUserMoment(Config config, String id) {
        checkInit();

        JSONObject params = new JSONObject();
        try {
            params.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        openTapMoment(config, MOMENT_TYPE_USER_DOMAIN, null, params);
    }

    /**
     * Same as openUserMoment, but the key is "tap_id" instead of "id".
     */
    static void openUserMomentById(Config config, String tapId) {
        checkInit();

        JSONObject params = new JSONObject();
        try {
            params.put("tap_id", tapId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        openTapMoment(config, MOMENT_TYPE_USER_DOMAIN, null, params);
    }


    /**
     * 发送文本和图片
     *
     * @param config
     * @param imagePaths
     * @param content
     */
    public static void publishMoment(Config config, String[] imagePaths, String content) {
        checkInit();


        // FilePicker resolves the given paths against the activity. Keys are added only for
        // non-empty results, so with no valid paths and content "hi", the data is
        // {"content":"hi"}.
        JSONArray imgValidPaths = FilePicker.getFileValidPathArray(imagePaths, activityWeakReference.get());

        JSONObject dataJson = new JSONObject();

        try {
            if (imgValidPaths != null && imgValidPaths.length() > 0) {
                dataJson.put("image_paths", imgValidPaths);
            }
            // A null or empty content is left out rather than sent as "".
            if (content != null && content.length() > 0) {
                dataJson.put("content", content);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        openTapMoment(config, MOMENT_TYPE_PUBLISH_CONTENT, dataJson);
    }

    /**
     * 发送视频
     *
     * @param config
     * @param videPaths
     * @param title
     * @param desc
     */
    public static void publishVideoMoment(Config config, String[] videPaths, String title, String desc) {
        checkInit();
        // Video paths, title and desc follow the same rule: each is added only when non-empty.
        JSONArray videoPathsArray = FilePicker.getFileValidPathArray(videPaths, activityWeakReference.get());

        JSONObject dataJson = new JSONObject();

        try {
            if (videoPathsArray != null && videoPathsArray.length() > 0) {
                dataJson.put("video_paths", videoPathsArray);
            }
            if (title != null && title.length() > 0) {
                dataJson.put("title", title);
            }
            if (desc != null && desc.length() > 0) {
                dataJson.put("desc", desc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        openTapMoment(config, MOMENT_TYPE_PUBLISH_VIDEO, dataJson);
    }

    /**
     * Sends image paths alongside video paths under the same VIDEO show type. Either array may
     * yield nothing and is then omitted.
     */
    public static void publishVideoMoment(Config config, String[] videPaths,  String[] imagePaths, String title, String desc) {
        checkInit();
        JSONArray videoPathsArray = FilePicker.getFileValidPathArray(videPaths, activityWeakReference.get());
        JSONArray imagePathsArray = FilePicker.getFileValidPathArray(imagePaths, activityWeakReference.get());

        JSONObject dataJson = new JSONObject();

        try {
            if (videoPathsArray != null && videoPathsArray.length() > 0) {
                dataJson.put("video_paths", videoPathsArray);
            }
            if (imagePathsArray != null && imagePathsArray.length() > 0) {
                dataJson.put("image_paths", imagePathsArray);
            }
            if (title != null && title.length() > 0) {
                dataJson.put("title", title);
            }
            if (desc != null && desc.length() > 0) {
                dataJson.put("desc", desc);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        openTapMoment(config, MOMENT_TYPE_PUBLISH_VIDEO, dataJson);
    }

    /**
     * 请求公告信息并回调结果
     *
     * @param accessToken
     */
    private static void sendNoticeRequest(AccessToken accessToken) {
        // A new listener is passed on each call. Success returns the notice info string, and
        // failure returns the handler's message.
        NoticeHandler.getInstance(new NoticeHandler.NoticeListener() {
            @Override
            public void onGetNoticeSuccess(String info) {
                if (tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_SUCCESS, info);
                }
            }

            @Override
            public void onGetNoticeFail(String msg) {
                if (tapMomentListener != null) {
                    tapMomentListener.onCallback(CALLBACK_CODE_GET_NOTICE_FAIL, msg);
                }
            }
        }).startObserverNotice(clientId, accessToken);
    }

    /**
     * 设置监听回调
     *
     * @param tapMomentListener，默认值为null
     */
    public static void setCallback(TapMomentCallback tapMomentListener) {
        // Passing null removes the callback. Setting it before initSdk lets INIT_SUCCESS or
        // INIT_FAIL reach it.
        TapTapMomentSdk.tapMomentListener = tapMomentListener;
    }


    /**
     * 广播事件 APPEAR 事件，在Moment页打开时发送
     */
    public static final String TAP_MOMENT_APPEAR_ACTION = "appear.moment.taptap.action";

    /**
     * 广播事件 DISAPPEAR 事件，在Moment页关闭时发送
     */
    public static final String TAP_MOMENT_DISAPPEAR_ACTION = "disappear.moment.taptap.action";

    /**
     * 发布动态成功回调 action
     */
    public static final String TAP_MOMENT_PUBLISH_SUCCESS_ACTION = "publish_success.moment.taptap.action";

    /**
     * 发布动态失败回调 action
     */
    public static final String TAP_MOMENT_PUBLISH_FAIL_ACTION = "publish_fail.moment.taptap.action";

    /**
     * 登录成功回调 action
     */
    public static final String TAP_MOMENT_LOGIN_SUCCESS_ACTION = "login_success.moment.taptap.action";

    /**
     * 取消发布动态的回调
     */
    public static final String TAP_MOMENT_PUBLISH_CANCEL_ACTION = "publish_cancel.moment.taptap.action";

    /**
     * 取消关闭Moment弹窗的回调
     */
    public static final String TAP_MOMENT_CLOSE_CANCEL_ACTION = "close_cancel.moment.taptap.action";

    /**
     * 确认关闭Moment弹窗的回调
     */
    public static final String TAP_MOMENT_CLOSE_CONFIRM_ACTION = "close_confirm.moment.taptap.action";

}
