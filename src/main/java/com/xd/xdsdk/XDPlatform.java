/*
 * Acts as the process-wide entry point that ties login, payment, progress dialogs and a play-time
 * countdown pop to one set of static state. Callers register a result listener and app id through
 * set, and an activity or context through setActivity or getInstance(Context, Boolean), because
 * most methods read _context, rootDialog or getLis() without null checks. Work from any thread is
 * turned into Message codes for alert_mHandler and pay_mHandler, which run on the main looper and
 * own the single ProgressDialog and the countdown PopupWindow. Once 60 seconds or less remain, a
 * Timer lowers a shared counter each second and posts text updates until the count passes zero,
 * and then the pop is dismissed. Results reach the game as integer codes through OnResultListener,
 * such as 17 for a successful pay result, 18 for failure and 19 for cancel.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taptap.antiaddiction.core.AntiAddictionKit;
import com.tencent.tauth.Tencent;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Device;
import com.xd.sdk.ui.AccountLimitTip;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.SpecialGameUtil;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDProgressDialogInfo;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewActivity;
import com.xd.sdklib.helper.XDWxLoginUitl;
import com.xd.sdklib.helper.XDthirdAccesstoken;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class XDPlatform extends XDCore{
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance never hands
     * out a partly constructed object.
     */
    protected static volatile XDPlatform platform = null;
    /**
     * Result listener shared by every flow in this class; it stays null until set or setLis is
     * called, and handlers such as the pay timeout call it without a null check.
     */
    private static OnResultListener lis;
    private static String appid = "";
    private static String appkey = "";
    /**
     * Shared static references: setActivity assigns the same activity to both, while
     * getInstance(Context, Boolean) replaces only _context.
     */
    public static Activity _activity;
    public static Context _context;
    public static Handler pingxxHandler;
    private static XDWxLoginUitl wxLoginUtil;//微信登录类
    /**
     * Created or replaced by getInstance(Context, Boolean); methods such as showTwoAuth and
     * closeRootDialog dereference it directly, so that call must come first.
     */
    protected static XDView rootDialog;
    protected static XDStartView startDialog;
    private static Boolean isLandscape = false;
    /**
     * Message codes for alert_mHandler; each value selects one case of its switch, and any other
     * code is ignored.
     */
    public static final int SHOW_PROGRESSBAR = 1000101;
    public static final int DISMISS_PROGRESSBAR = 1000102;
    public static final int DISMISS_PROGRESSBAR_AUTH_TIMEOUT = 100103;//关闭第三方页面
    public static final int DISMISS_PROGRESSBAR_PAY_TIMEOUT = 100104;//关闭第三方页面
    public static final int SHOW_COUNT_TIME_POP = 100105;//显示防沉迷弹窗
    public static final int DISMISS_COUNT_TIME_POP = 100106;//关闭防沉迷弹窗
    public static final int CHANGE_COUNT_TIME_POP = 100107;
    public static final int DISMISS_COUNT_TIME_POP_SIMPLE = 100108;//关闭防沉迷弹窗
    public String currentApp;
    public String currentServerName;
    public String currentSid;
    private String loginMethod = "login";
    public boolean forceLogin = true;
    /**
     * Single countdown pop and its Timer, changed on the main thread through alert_mHandler; a
     * Timer is only created when none exists, so at most one countdown task runs at a time.
     */
    private static PopupWindow mCountTimePop;
    private static Timer countTimeTimer;
    /**
     * Seconds left in the countdown; initCountTimePop and showCountTimePop write it, and the Timer
     * thread lowers it once a second, hence volatile.
     */
    private static volatile int currentTimerTime = 0;
    /**
     * Runs openPayActivity on the main looper; msg.obj must be the JSONObject built from the pay
     * params.
     */
    private static final Handler pay_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            XDPlatform.getInstance().openPayActivity((JSONObject) msg.obj);
        }
    };
    /**
     * Every popup and progress-dialog change runs here on the main thread; the outer catch stops
     * one failing message from crashing the looper.
     */
    private static final Handler alert_mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case SHOW_COUNT_TIME_POP:{
                        int restTime = msg.arg1;
                        try {
                            // getString throws when title, desc or finalDesc is missing, so a
                            // malformed payload shows nothing rather than a partial pop.
                            JSONObject obj = (JSONObject) msg.obj;
                            String title = obj.getString("title");
                            String desc = obj.getString("desc");
                            String finalDesc = obj.getString("finalDesc");
                            initCountTimePop(title,desc,restTime,finalDesc);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    // Hides the pop but leaves the Timer running, so CHANGE messages keep
                    // arriving. changeCountTimePop drops them while the pop is hidden, until the
                    // count passes zero and the full dismiss runs.
                    case DISMISS_COUNT_TIME_POP_SIMPLE:{
                        if(mCountTimePop!=null && mCountTimePop.isShowing()){
                            mCountTimePop.dismiss();
                        }
                    }
                    break;
                    // Full stop: hides the pop and cancels and clears the Timer, so a later
                    // initCountTimePop can start a new one. When arg1 > 0, which only
                    // dismissCountTimePopByLoginStateChange sets, it also force-closes the account
                    // limit tip.
                    case DISMISS_COUNT_TIME_POP:{
                        if(mCountTimePop!=null && mCountTimePop.isShowing()){
                            mCountTimePop.dismiss();
                        }
                        try {
                            if(countTimeTimer!=null){
                                countTimeTimer.purge();
                                countTimeTimer.cancel();
                                countTimeTimer = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(msg.arg1>0){
                            try {
                                AccountLimitTip.forceClose();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                    case CHANGE_COUNT_TIME_POP:{
                        int restTime = msg.arg1;
                        changeCountTimePop(restTime);
                    }
                    break;
                    case SHOW_PROGRESSBAR: {
                        XDProgressDialogInfo info = (XDProgressDialogInfo)msg.obj;
                        // Any dialog still showing is dismissed first, so mProgressDialog only
                        // ever tracks one dialog.
                        checkProgressDialog();
                        mProgressDialog = new ProgressDialog(info.getContext());
                        mProgressDialog.setMessage(info.getContent());
                        mProgressDialog.setCancelable(info.isCancelable());
                        if(info.isReturnButtonShow()){
                            // The listener is empty, so the dialog's default dismiss on a button
                            // click is the only effect of the return button.
                            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"返回",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }
                        mProgressDialog.show();
                    }
                    break;

                    case DISMISS_PROGRESSBAR: {
                        checkProgressDialog();
                    }
                    break;
                    // Arrives 3 s after a third-party auth starts. It only acts if the flag is
                    // still set and the dialog still shows, which means no result cleared them in
                    // the meantime.
                    case DISMISS_PROGRESSBAR_AUTH_TIMEOUT: {
                        if(mProgressDialog!=null && mProgressDialog.isShowing() && isIn3rdActivity){
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;
                        }
                    }
                    break;
                    // Same checks as the auth timeout, but it also closes the pay activity and
                    // reports a pay failure (18) to the listener.
                    case DISMISS_PROGRESSBAR_PAY_TIMEOUT: {
                        if(mProgressDialog!=null && mProgressDialog.isShowing() && isIn3rdActivity){
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            isIn3rdActivity = false;
                            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
                            getLis().onResult(18,"支付超时");
                        }
                    }
                    break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public XDPlatform() {
    }
    
    public static Boolean pingpp_wx_status = true;

    /**
     * The first check runs without the lock, so once the instance exists, calls never synchronize.
     */
    public static XDPlatform getInstance() {
        if (platform == null) {
            synchronized (XDPlatform.class) {
                if (platform == null) {

                    platform = new XDPlatform();
                }
            }
        }
        return platform;
    }

    /**
     * Unlike the no-arg overload, this one updates _context and the orientation flag on every
     * call. It rebuilds rootDialog when none exists or the dialog was built for another context,
     * for example after the game switches activity.
     */
    public static XDPlatform getInstance(Context context,Boolean isLandscape_) {
        if (platform == null) {
            synchronized (XDPlatform.class) {
                if (platform == null) {
                    platform = new XDPlatform();
                }
            }
        }
        _context = context;
        isLandscape = isLandscape_;
        if (rootDialog == null || rootDialog.isContextChanged(context)) {
            rootDialog = new XDView(context, isLandscape);
        }
        return platform;
    }
    /**
     * Queues a full dismiss with arg1 left at 0 by obtainMessage, so the account limit tip is not
     * force-closed; the Timer thread calls this when the countdown passes zero.
     */
    private static void dismissCountTimePop(String title, String desc){
        Message msg = alert_mHandler.obtainMessage();
        msg.what = DISMISS_COUNT_TIME_POP;
        JSONObject content = new JSONObject();
        try {
            content.put("title",title);
            content.put("desc",desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.obj = content;
        alert_mHandler.sendMessage(msg);
    }
    /**
     * A logged-in user with a non-empty token gets the full dismiss with arg1 = 1, which also
     * force-closes the account limit tip. Otherwise only the pop is hidden and the Timer keeps
     * running.
     */
    public static void dismissCountTimePopByLoginStateChange(){
        XDUser user = XDUser.getUser();
        if(user!=null && user.getToken()!=null && user.getToken().length()>0){
            Message msg = alert_mHandler.obtainMessage();
            msg.arg1 = 1;
            msg.what = DISMISS_COUNT_TIME_POP;
            alert_mHandler.sendMessage(msg);
        }else{
            dismissCountTimePopSimple();
        }
    }
    public static void dismissCountTimePopSimple(){
        Message msg = alert_mHandler.obtainMessage();
        msg.what = DISMISS_COUNT_TIME_POP_SIMPLE;
        alert_mHandler.sendMessage(msg);
    }
    /**
     * Queues the full dismiss with arg1 at 0, which stops the Timer but leaves the account limit
     * tip open.
     */
    public static void dismissCountTimePop(boolean forceLogout){
        Message msg = alert_mHandler.obtainMessage();
        msg.what = DISMISS_COUNT_TIME_POP;
        msg.arg2 = forceLogout?1:0;
        alert_mHandler.sendMessage(msg);
    }

    /**
     * Builds the countdown text with each number colored orange and the phrase "登记实名信息" made
     * clickable. Text segments come from splitting on digit runs and numbers from splitting on
     * non-digit runs, so numbers[i+1] is the number that follows texts[i]. For example, "还剩余 45
     * 秒，请注意适当休息。" gives texts = ["还剩余 ", " 秒，请注意适当休息。"] and numbers = ["", "45"].
     */
    private static SpannableStringBuilder getSpannableString(String srcStr, boolean isChangeTime,int currentTimerTime_) {
        if(srcStr==null){
            return new SpannableStringBuilder("");
        }
        String[] texts = Pattern.compile("\\d+").split(srcStr);
        String[] numbers = srcStr.split("\\D+");
        // When refreshing, the first number in the text is replaced by the current count; for
        // example, numbers ["", "45"] with currentTimerTime_ 44 becomes ["", "44"].
        if(numbers.length>1 && isChangeTime){
            numbers[1] = currentTimerTime_+"";
        }
        int len1 = 0;
        int len2 = 0;
        // start of the current text segment within the built string
        int offset = 0;
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff6600"));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                SpecialGameUtil.openRealNameDialog(3);
                mCountTimePop.dismiss();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff6600"));
                ds.setUnderlineText(false);
            }
        };

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for(int i=0;i<texts.length;i++){
            len1 = texts[i].length();
            //把普通文字append进去
            ssb.append(texts[i]);
            if(texts[i].contains("登记实名信息")){
                // The phrase is 6 characters long, hence index_+6; adding offset turns its
                // position within texts[i] into a position within ssb.
                int index_ = offset + texts[i].indexOf("登记实名信息");
                ssb.setSpan(clickableSpan,index_,index_+6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // numbers[i+1] exists only while a number follows texts[i]. With texts of lengths 4
            // and 10 and numbers ["", "45"], step 0 appends 45, colors range 4..6 and moves offset
            // to 6, and step 1 appends no number.
            if((i+1)<=numbers.length-1){
                len2 = numbers[i+1].length();
                ssb.append(numbers[i+1]);
                // CharacterStyle.wrap gives each number its own span object, because setting the
                // same span instance again would move it rather than add a second range.
                ssb.setSpan(CharacterStyle.wrap(span),offset+len1,offset+len1+len2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                len1 +=len2;
            }
            offset += len1;
        }
        return ssb;
    }


    /**
     * Width and height are set only when the pop is first created, from the orientation at that
     * moment. Later calls reuse the pop and just dismiss it before showing it again.
     */
    private static void initCountTimePop(String title, String desc, int currentTimerTime,String finalDesc) {
        if (mCountTimePop == null) {
            mCountTimePop = new PopupWindow();
            View contentView = LayoutInflater.from(XDPlatform.getActivity()).inflate(Res.layout("pop_count_time"), null);
            mCountTimePop.setContentView(contentView);
            mCountTimePop.setOutsideTouchable(false);
            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                mCountTimePop.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,350 , getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,65 , getActivity().getResources().getDisplayMetrics()));
            }else{
                mCountTimePop.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,41 , getActivity().getResources().getDisplayMetrics()));
                mCountTimePop.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,520 , getActivity().getResources().getDisplayMetrics()));
            }
        }else{
            if(mCountTimePop.isShowing()){
                mCountTimePop.dismiss();
            }
        }
        // Resets the shared counter the Timer lowers, so a new rest time takes effect even when a
        // Timer is already running.
        XDPlatform.currentTimerTime = currentTimerTime;
        View contentView = mCountTimePop.getContentView();
        TextView tvCountTimePopContent = (TextView) contentView.findViewById(Res.id("tv_pop_count_content"));
        tvCountTimePopContent.setMovementMethod(LinkMovementMethod.getInstance());
        ImageButton ibCloseCountTimePop = (ImageButton) contentView.findViewById(Res.id("ib_pop_count_close"));
        // Close only hides the pop; the Timer keeps ticking until the count passes zero.
        ibCloseCountTimePop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCountTimePop.dismiss();
            }
        });
        tvCountTimePopContent.setText(getSpannableString(desc,false,currentTimerTime));
        // The countdown only runs for the last 60 seconds; above that, the pop shows fixed text
        // and no Timer starts.
        if(currentTimerTime<=60 && countTimeTimer==null){
            countTimeTimer = new Timer();
            TimerTask task = new TimerTask(){
                // This runs on the Timer thread, so UI changes go through alert_mHandler on the
                // main looper. With a start value of 3, the text shows 2, 1 and 0 at 1 s, 2 s and
                // 3 s. At 4 s the value reaches -1, the task stops and the popup is dismissed
                // with finalDesc; that dismiss, on the main thread, cancels and clears the timer.
                public void run(){
                    XDPlatform.currentTimerTime--;
                    if(XDPlatform.currentTimerTime>=0){
                        Message msg = alert_mHandler.obtainMessage();
                        msg.what = CHANGE_COUNT_TIME_POP;
                        msg.arg1 = XDPlatform.currentTimerTime;
                        alert_mHandler.sendMessage(msg);
                    }else{
                        cancel();
                        dismissCountTimePop(title,finalDesc);
                    }
                }
            };
            // First tick after 1 s, then one tick every second.
            countTimeTimer.schedule(task, 1000, 1000);
        }
        // The pop is placed top-centered, 100 dp down in portrait and 40 dp down in landscape.
        int offsetY = 100;
        if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            offsetY = 100;
        }else{
            offsetY = 40;
        }
        mCountTimePop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL|Gravity.TOP,0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,offsetY , getActivity().getResources().getDisplayMetrics()));
    }
    /**
     * Rebuilds the spans from the text on screen, so the number currently displayed is what gets
     * replaced. Updates that arrive while the pop is hidden are dropped.
     */
    private static void changeCountTimePop(int currentTimerTime_){
        if(mCountTimePop!=null && mCountTimePop.isShowing()){
            View contentView = mCountTimePop.getContentView();
            try {
                TextView tvCountTimePopContent = (TextView) contentView.findViewById(Res.id("tv_pop_count_content"));
                String desc = tvCountTimePopContent.getText().toString();
                SpannableStringBuilder ssb = getSpannableString(desc,true,currentTimerTime_);
                tvCountTimePopContent.setText(ssb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Flags shared across login, binding and third-party flows; initFlags resets all of them
     * except isNeedBindCallback and isLogining.
     */
    public static Boolean isBinding = false;

    public static Boolean isNeedCallback = true;
    public static Boolean isNeedBindCallback = false;
    /**
     * Set before a third-party app is opened for login; both timeout handlers require it and clear
     * it when they close the dialog.
     */
    public static  Boolean isIn3rdActivity = false;
    public static Boolean isRegistering = false;
    public static  Boolean isAutoLogin = false;
    public static  Boolean autoLoginByTap = false;
    public static volatile boolean isLogining = false;

    /**
     * Besides resetting the flags, this stops the countdown and its Timer and tells the
     * anti-addiction kit that the game stopped.
     */
    public static void initFlags() {
        isBinding = false;
        isNeedCallback = true;
        isIn3rdActivity = false;
        isRegistering = false;
        isAutoLogin = false;
        autoLoginByTap = false;
        dismissCountTimePop(false);
        AntiAddictionKit.gameStoped();
    }

    private static final long THIRD_ACTIVITY_TIMEOUT = 3000;

    /**
     * The flag is checked both here and when the delayed message runs 3000 ms later, so nothing is
     * scheduled when no third-party flow is in progress.
     */
    public static void thirdAuthTimeout() {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR_AUTH_TIMEOUT;
        if (isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(msg, THIRD_ACTIVITY_TIMEOUT);
        }

    }

    public static void thirdPayTimeout() {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR_PAY_TIMEOUT;
        if (isIn3rdActivity) {
            alert_mHandler.sendMessageDelayed(msg, THIRD_ACTIVITY_TIMEOUT);
        }
    }

    /**
     * The countdown stops before logout is requested. callback must not be null, because it is
     * called without a check when logout finishes.
     */
    public void logout(XDNotification.Logout callback) {
        dismissCountTimePop(true);
        XDLoginService.logout(new XDNotification.Logout() {
            @Override
            public void done() {
                callback.done();
            }
        });
    }

    /**
     * Registers the result listener and app id; call this before any login so getLis() and
     * getAppid() have values.
     */
    public static void set(OnResultListener listener, String appId) {
        setLis(listener);
        setAppid(appId);
    }

    /**
     * Login option switches are static, so each accessor below reads and writes the same values
     * whatever instance it is called on.
     */
    private static boolean useTapTap = true;
    private static boolean hideVC = true;
    private static boolean hideWX = false;
    private static boolean useWXWeb = false;
    private static boolean useQQWeb = false;
    private static boolean hideQQ = false;
    private static boolean hideApple = false;
    private static boolean hideGuester = false;
    private static boolean enableTapdb = false;
    private static boolean enableAdAction = false;
    private static boolean enableMoment = false;
    private static String[] loginEntries = null;

    public boolean isHideVC() {
        return hideVC;
    }

    public void setHideVC(boolean hideVC_) {
        hideVC = hideVC_;
    }

    public boolean isHideWX() {
        return hideWX;
    }

    public void setHideWX(boolean hideWX_) {
        hideWX = hideWX_;
    }

    public boolean isUseQQWeb() {
        return useQQWeb;
    }

    public void setUseQQWeb(boolean useQQWeb_) {
        useQQWeb = useQQWeb_;
    }

    public boolean isHideQQ() {
        return hideQQ;
    }

    public void setHideQQ(boolean hideQQ_) {
        hideQQ = hideQQ_;
    }

    public boolean isHideApple() {
        return hideApple;
    }

    public void setHideApple(boolean hideApple_) {
        hideApple = hideApple_;
    }

    public boolean isHideGuester() {
        return hideGuester;
    }

    public void setHideGuester(boolean hideGuester_) {
        hideGuester = hideGuester_;
    }

    public boolean isEnableTapdb() {
        return enableTapdb;
    }

    public void setEnableTapdb(boolean enableTapdb_) {
        enableTapdb = enableTapdb_;
    }

    public boolean isEnableAdAction() {
        return enableAdAction;
    }

    public void setEnableAdAction(boolean enableAdAction_) {
        enableAdAction = enableAdAction_;
    }

    public boolean isEnableMoment() {
        return enableMoment;
    }

    public void setEnableMoment(boolean enableMoment_) {
        enableMoment = enableMoment_;
    }

    public String[] getLoginEntries() {
        return loginEntries;
    }

    public void setLoginEntriesArray(String[] loginEntries_) {
        loginEntries = loginEntries_;
    }


    public static boolean enableAntiAddiction = false;

    public boolean isEnableAntiAddiction() {
        return enableAntiAddiction;
    }

    public void setEnableAntiAddiction(boolean enableAntiAddiction_) {
        enableAntiAddiction = enableAntiAddiction_;
    }

    public boolean isUseTapTap() {
        return useTapTap;
    }

    public void setUseTapTap(boolean useTapTap_) {
        useTapTap = useTapTap_;
    }

    public boolean isUseWXWeb() {
        return useWXWeb;
    }

    public void setUseWXWeb(boolean useWXWeb_) {
        useWXWeb = useWXWeb_;
    }

    public void openGetTapToken() {
        XDViewActivity.openGetTapToken(_context);
    }

    public void openUserCenter_() {
        XDViewActivity.openUserCenter(_context);
    }

    public void openTapBindDialog() {

        XDViewActivity.openTapBind(_context);
    }

    public void openLoginView() {
        XDViewActivity.showLogin(_context);
    }

    /**
     * Logged out: the stored tokens are cleared before the start view opens, so the start view
     * begins without them. Logged in: no view opens, and the listener gets code 4 with an empty
     * info string.
     */
    public void openLogin(OnResultListener listener) {
        if (!XDUser.hasLoggedin()) {
            new XDStoreToken(_context).cleanToken();//清除token
            new XDthirdAccesstoken(_context).cleanToken();
            Intent intent = new Intent(_context, XDStartView.class);
            _context.startActivity(intent);
        } else {
            listener.onResult(4, "");
        }

    }

    /**
     * Opens the start view only when no user is logged in; otherwise it does nothing and reports
     * nothing.
     */
    public void openLogin() {
        if (XDUser.hasLoggedin()) {

        } else {
            Intent intent = new Intent(_context, XDStartView.class);
            _context.startActivity(intent);
        }

    }

    /**
     * Without a logged-in user, the callback fails at once when one is given.
     */
    public void openBindPhone(com.xd.sdk.Callback callback) {
        if (XDUser.hasLoggedin()) {
            rootDialog.showBindPhone(callback);
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }


    /**
     * Shows QQ login directly only when logged out; loginWithQQ below passes false to the same
     * dialog and skips the login check.
     */
    public void openLoginViewAndQQ() {
        if (XDUser.hasLoggedin()) {

        } else {
            rootDialog.showQQLoginDirect(true);
        }
    }

    @Override
    public void loginWithQQ() {
        rootDialog.showQQLoginDirect(false);
    }

    /**
     * Maps a pay result to listener codes: "9000" and "success" give 17, "8000" gives 18 with
     * "8000", "cancel" gives 19, and anything else gives 18. The listener comes from XDCore rather
     * than getLis(), and a null finalCode throws.
     */
    public void triggerPurchase(String finalCode) {
        OnResultListener lis = XDCore.getInstance().getRetInfo();
        if (finalCode.equals("9000")) {
            lis.onResult(17, "");
        } else if (finalCode.equals("8000")) {
            lis.onResult(18, "8000");
        } else if (finalCode.equals("success")) {
            lis.onResult(17, "");
        } else if (finalCode.equals("cancel")) {
            lis.onResult(19, "");
        } else {
            lis.onResult(18, "");
        }

    }

    public void checkGuester(String guestToken) {
        new XDLoginService().getUserByToken(getLis(), guestToken);
    }

    public void checkUser() {
        checkUser(getLis());
    }

    /**
     * A non-empty stored token while not binding is checked with getUserByToken; otherwise getUser
     * runs with appid and appkey.
     */
    public void checkUser(OnResultListener listener) {
        XDLoginService myLoginService = new XDLoginService();
        XDStoreToken mStoreToken = new XDStoreToken(_context);
        if (!mStoreToken.getToken().equals("") && !isBinding) {
            myLoginService.getUserByToken(listener, "");
        } else {
            myLoginService.getUser(listener, appid, appkey);
        }
    }

    @Override
    public void loginWithWX(Activity activity) {
        // The WeChat helper is rebuilt when it is missing or bound to another activity.
        // isIn3rdActivity is set before the app opens, so the timeout handling applies to this
        // login.
        if (wxLoginUtil == null || XDWxLoginUitl.getActivity_() != activity) {
            activity.toString();
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        XDPlatform.isIn3rdActivity = true;
        wxLoginUtil.openWXLoginApk("login", "", activity);
    }

    /**
     * Reuses the helper in the same way as login, but passes "pay" and the prepay id;
     * isIn3rdActivity is not set here.
     */
    public void payWithWX(Activity activity, String prepayID) {
        if (wxLoginUtil == null || XDWxLoginUitl.getActivity_() != activity) {
            activity.toString();
            wxLoginUtil = new XDWxLoginUitl(activity);
        }
        wxLoginUtil.openWXLoginApk("pay", prepayID, activity);
    }


    /**
     * Walks the stack from index 2 and returns the simple class name of the first frame outside
     * XDPlatform. For example, "com.xd.game.MainActivity" gives "MainActivity"; TAG is returned
     * when no such frame exists.
     */
    public static String getTag() {
        String tag = TAG;
        StackTraceElement[] sts = new Throwable().fillInStackTrace().getStackTrace();
        for (int index = 2; index < sts.length; index++) {
            if (!sts[index].getClassName().equals(XDPlatform.class.getName())) {
                String fullName = sts[index].getClassName();
                tag = fullName.substring(fullName.lastIndexOf('.') + 1);
                break;
            }
        }
        return tag;
    }

    /**
     * Uses the same stack walk as getTag but takes the method name, so a call from onCreate on
     * thread 1 gives "[1] onCreate: msg".
     */
    public static String buildMessage(String msg) {
        StackTraceElement[] sts = new Throwable().fillInStackTrace().getStackTrace();
        StackTraceElement caller;
        String callerClazzName = TAG;

        for (int i = 2; i < sts.length; i++) {
            caller = sts[i];
            if (!caller.getClassName().equals(XDPlatform.class.getName())) {
                callerClazzName = caller.getMethodName();
                break;
            }
        }

        return String.format(Locale.US, "[%d] %s: %s",
                Thread.currentThread().getId(),
                callerClazzName,
                msg);
    }

    public static Activity getActivity() {
        return _activity;
    }

    /**
     * Sets the activity and the context to the same object and registers it as the default
     * activity; call this before views or pay are opened.
     */
    public static void setActivity(Activity activity) {

        _activity = activity;
        _context = activity;
        ActivityManager.getInstance();
        ActivityManager.setDefaultActivity(activity);
    }

    public static OnResultListener getLis() {
        return lis;
    }

    public static void setLis(OnResultListener lis) {
        XDPlatform.lis = lis;
    }

    public static String getAppid() {
        return appid;
    }

    public static void setAppid(String appid) {
        XDPlatform.appid = appid;
    }

    public static Boolean getLandscape() {
        return isLandscape;
    }

    /**
     * Nothing is shown for mode 0 or when no user is logged in, and any current alert is dismissed
     * first. If a 1..60 s countdown is already showing, a new 1..60 s value is ignored so the
     * running count is not restarted.
     */
    public static void showCountTimePop(String finalDesc,String title,int restTime,int finalMode) {
        XDUser user = XDUser.getUser();
        if(user==null){
            return;
        }
        if(finalMode==0){
            return;
        }
        XDAlert.dismissCurrentAlert();
        if(restTime>0 && restTime<=60){
            if(mCountTimePop!=null&& mCountTimePop.isShowing() && currentTimerTime>0 && currentTimerTime<=60){
                return;
            }
        }

        // Above 60 s the text states a fixed 15 minutes; at or below 60 s it states restTime in
        // seconds. Mode 2 with authorization state 0 uses the text with the real-name registration
        // phrase, which getSpannableString makes clickable.
        if(restTime>0){
            String desc = "";
            Message msg = alert_mHandler.obtainMessage();
            msg.arg1 = restTime;
            msg.arg2 = finalMode;
            JSONObject content = new JSONObject();
            try {
                if(finalMode==2){
                    if(XDUser.getUser().getAuthoriz_state()==0){
                        if(restTime>60){
                            desc = "您的游戏体验时间还剩余 "+15+" 分钟，登记实名信息后可深度体验。";
                        }else{
                            desc = "您的游戏体验时间还剩余 "+restTime+" 秒，登记实名信息后可深度体验。";
                        }
                    }else{
                        if(restTime>60){
                            desc = "您今日游戏时间还剩余 "+15+" 分钟，请注意适当休息。";
                        }else{
                            desc = "您今日游戏时间还剩余 "+restTime+" 秒，请注意适当休息。";
                        }
                    }
                }else if(finalMode==1){
                    if(restTime>60){
                        desc = "距离健康保护时间还剩余 "+15+" 分钟，请注意适当休息。";
                    }else{
                        desc = "距离健康保护时间还剩余 "+restTime+" 秒，请注意适当休息。";
                    }
                }else{
                    desc = " ";
                }
                content.put("desc",desc);
                content.put("title",title);
                content.put("finalDesc",finalDesc);
            } catch (Exception e) {
                e.printStackTrace();
            }
            msg.obj = content;
            msg.what = SHOW_COUNT_TIME_POP;
            alert_mHandler.sendMessage(msg);
        }else{
            // A rest time of zero or less stops the countdown and its Timer straight away.
            currentTimerTime = restTime;
            dismissCountTimePop(title,finalDesc);
        }

    }

    public void gotoAlipayQRcode(String qrCodeUrl) {
        // The dismiss is queued on the main handler, so when this runs on the main thread, the
        // dismiss happens after the QR code call below returns.
        XDPlatform.dismissProgressBar();
        rootDialog.gotoAlipayQRcode(qrCodeUrl);
    }

    public static final void dismissProgressBar() {
        Message msg = new Message();
        msg.what = DISMISS_PROGRESSBAR;
        alert_mHandler.sendMessage(msg);
    }

    /**
     * Shows a non-cancelable dialog with the default text and no return button.
     */
    public static final void showProgressBar(Context context) {
        showProgressBar(context, "  载入中  ", false,false);
    }

    /**
     * Safe to call from any thread: the dialog is built on the main looper, and show and dismiss
     * messages are handled in the order they are sent.
     */
    public static final void showProgressBar(Context context, String content, boolean cancelable,boolean returnButtonShow) {
        Message msg = new Message();
        msg.what = SHOW_PROGRESSBAR;
        XDProgressDialogInfo obj = new XDProgressDialogInfo();
        obj.setContext(context);
        obj.setContent(content);
        obj.setCancelable(cancelable);
        obj.setReturnButtonShow(returnButtonShow);
        msg.obj = obj;
        alert_mHandler.sendMessage(msg);
    }

    private static ProgressDialog mProgressDialog;

    /**
     * Dismisses and forgets the dialog only when it is showing; a dialog that exists but is hidden
     * stays referenced.
     */
    private static void checkProgressDialog(){
        try {
            if(mProgressDialog!=null && mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getPackageName() {
        if(_context==null){
            return "";
        }else{
            return _context.getPackageName();
        }
    }
    /**
     * Returns the integer version code as a string, or "" when the package can't be found.
     */
    public static String getVersionCode(Context context) {
        String versionCode = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public void showTwoAuth(String loginType,String openId,String prompt,String accessToken) {
        rootDialog.showTwoAuth(loginType,openId,prompt,accessToken);
    }
    /**
     * Runs on the current activity's UI thread. When no real-name check is needed for charges, the
     * order goes straight to openPayActivity; otherwise the check runs first, with mode 3 when the
     * setting is 1 and 0 otherwise.
     */
    public void Pay(Context ctx, final Map<String, String> params) {
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rootDialog == null) {
                    XDPlatform.getInstance(ctx, isLandscape);
                }
                if(getNeedChargeShiming()==0){//不需要
                    Message msg = new Message();
                    msg.obj = new JSONObject(params);
                    pay_mHandler.sendMessage(msg);
                }else{
                    new XDLoginService().checkCurrentUserRealName(new OnResultListener() {
                        @Override
                        public void onResult(int code_, String info_) {
                            // Code 2 means the check passed, and a submission made during this
                            // flow also sends code 25 before the order opens. Any other code sends
                            // 18, and a cancelled real-name step is reported as
                            // "PAY_REALNAME_FAIL".
                            if (code_ == 2) {
                                if(info_.equals("REALNAME_SUBMIT_SUCCESS")){
                                    XDPlatform.getLis().onResult(25,"");
                                }
                                Message msg = new Message();
                                msg.obj = new JSONObject(params);
                                pay_mHandler.sendMessage(msg);
                            } else {
                                if(info_.equals("REALNAME_CANCEL")){
                                    info_ = "PAY_REALNAME_FAIL";
                                }
                                XDPlatform.getLis().onResult(18,info_);
                            }
                        }
                    }, getNeedChargeShiming()==1?3:0);
                }
            }
        });
    }

    /**
     * Does nothing and reports nothing when no user is logged in; the order reaches the pay
     * activity as a JSON string under "orderInfo".
     */
    public void openPayActivity(JSONObject obj) {
        if (XDUser.hasLoggedin()) {
            Intent intent = new Intent(_context, XDPayActivity.class);
            intent.putExtra("orderInfo", obj.toString());
            _context.startActivity(intent);
        }
    }

    /**
     * Any exception from the dialog is swallowed and treated as not showing.
     */
    public boolean isProgressDialogShowing() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void closeRootDialog() {
        rootDialog.dismiss();
    }


    public void openWechatQRCode() {
        if (XDUser.hasLoggedin()) {

        } else {
            rootDialog.showWechatQRCode(true);
        }
    }

    /**
     * Sends the package, version code, platform and configured app ids as query parameters and
     * shows a toast with the outcome; _context must be set, or getVersionCode fails.
     */
    public void sendUsageAndDiagnosticsInformation() {
        Map<String, String> params = new HashMap<String,String>();
        String pkgName = getPackageName();
        params.put("pkg",pkgName);
        String versionCode =getVersionCode(XDPlatform._context);
        params.put("ver",versionCode);
        params.put("t","android");
        params.put("xd_appid",getAppid());
        params.put("ename",XDCore.getAlipayEname());
        params.put("wx_appid",XDCore.getWXAppId());
        params.put("wx_qrcode_appid",XDCore.getWxQrcodeAppid());
        params.put("qq_appid",XDCore.getQqAppId());
        params.put("kf_app",XDCore.getKfApp());
        params.put("pingpp_appid",XDCore.getPingppAppId());
        params.put("relation_confirmed",XDCore.getRelationConfirmed());
        params.put("taptap_appid",XDCore.getTaptapId());
        XDHTTPService.get("https://pkg.vendor.example/check.php",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Toast.makeText(_context, "成功发送诊断信息", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFail(int code, String message) {
                Toast.makeText(_context, "诊断信息发送失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Values are read with getString, so numbers come back as text; if a read throws, the keys not
     * yet read are left out of the map.
     */
    public static Map<String, String> jsonToMap(JSONObject obj){
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> it = obj.keys();
        try {
            while (it.hasNext()){
                String key = it.next();
                map.put(key,obj.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }


    /**
     * A valid stored third-party token is checked first; otherwise the stored-token or app-id
     * check in checkUser runs.
     */
    public void checkLoginUser() {
        XDthirdAccesstoken xDthirdAccesstoken = new XDthirdAccesstoken(_context);
        if(xDthirdAccesstoken.isTokenValidate()){
            xDthirdAccesstoken.check();
        }else{
            checkUser(getLis());
        }
    }

    /**
     * Always uses getUser with the app id and skips the stored-token path of
     * checkUser(OnResultListener).
     */
    public void checkUser(boolean showLoginView) {
        XDLoginService myLoginService = new XDLoginService();
        myLoginService.getUser(getLis(), getAppid(), appkey, showLoginView);
    }

    /**
     * Writes four keys into an open JSON object, for example system "android30" on API 30 and
     * model "manufacturer model". Nothing is written without a context, and a JSONException can
     * leave only some keys written.
     */
    public static void addDeviceInformation(JSONStringer js) {
        if (_context == null)
            return;
        try {
            js.key("did").value(Device.instance().getId());
            js.key("system").value("android" + Integer.toString(Build.VERSION.SDK_INT));
            js.key("sdk_version").value(getSDKVersion());
            js.key("model").value(Build.MANUFACTURER + " " + Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The host activity must forward its onActivityResult here so the QQ login listener and the
     * WeChat helper receive their results.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, QQAPIHelper.getLoginListener());
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
    }

    /**
     * A stored guest id is checked through checkGuester(String); with no stored id, a new guest
     * user is requested for the app id.
     */
    public static void checkGuester() {
        GuestId guestId = new GuestId(_context, getAppid());
        String mGuestId = guestId.getGuestId();
        if (!mGuestId.equals("")) {
            getInstance().checkGuester(mGuestId);
        } else {
            new XDLoginService().getGuestUser(getLis(), getAppid());
        }
    }

    @Override
    public void loginWithGuester() {
        checkGuester();
    }
}
