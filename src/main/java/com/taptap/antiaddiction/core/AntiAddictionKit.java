/*
 * Public entry point for the game; each call forwards to AntiAddictionCore. The init overloads
 * chain: each wider overload calls the narrower one, then overrides the field it adds. Call init
 * first, then authenticate. gameStarted and gameStoped, or onResume and onStop, drive time
 * counting, checkPayLimit runs before a payment and paySuccess after it.
 */
package com.taptap.antiaddiction.core;

import android.app.Activity;

import com.taptap.antiaddiction.uiinterface.AntiAddictionPlatformInter;
import com.taptap.antiaddiction.utils.LogUtil;

/**
 * 防沉迷类
 */
public class AntiAddictionKit {
    /**
     * AntiAddictionCore's handler forwards only LOGIN_SUCCESS, PAY_NO_LIMIT, PAY_LIMIT,
     * TIME_LIMIT, CHECK_SUCCESS, NIGHT_STRICT, SUBMIT_PAY_SUCCESS and SUBMIT_PAY_FAIL; any other
     * code posted to it is dropped.
     */
    public static final int CALLBACK_CODE_LOGIN_SUCCESS = 500;
    public static final int CALLBACK_CODE_SWITCH_ACCOUNT = 1000;
    public static final int CALLBACK_CODE_REAL_NAME_SUCCESS = 1010;
    public static final int CALLBACK_CODE_REAL_NAME_FAIL = 1015;
    public static final int CALLBACK_CODE_PAY_NO_LIMIT = 1020;
    public static final int CALLBACK_CODE_PAY_LIMIT = 1025;
    public static final int CALLBACK_CODE_TIME_LIMIT = 1030;
    public static final int CALLBACK_CODE_CHECK_SUCCESS = 1040;
    public static final int CALLBACK_CODE_NIGHT_STRICT = 1050;
    public static final int CALLBACK_CODE_OPEN_REAL_NAME = 1060;
    public static final int CALLBACK_CODE_CHAT_NO_LIMIT = 1080;
    public static final int CALLBACK_CODE_CHAT_LIMIT = 1090;
    public static final int CALLBACK_CODE_USER_TYPE_CHANGED = 1500;
    public static final int CALLBACK_CODE_AAK_WINDOW_SHOWN = 2000;
    public static final int CALLBACK_CODE_AAK_WINDOW_DISMISS = 2500;
    public static final int CALLBACK_CODE_SUBMIT_PAY_SUCCESS = 3000;
    public static final int CALLBACK_CODE_SUBMIT_PAY_FAIL = 3500;
    public static final int CALLBACK_CODE_TOKEN_NOT_EXIST = 9999;
    /**
     * Compared with the user's accountType: ADULT skips pay checks, and UNKNOWN and UNREALNAME
     * take the unverified-tip path.
     */
    public static final int USER_TYPE_CHILD = 1;
    public static final int USER_TYPE_TEEN = 2;
    public static final int USER_TYPE_YOUNG = 3;
    public static final int USER_TYPE_ADULT = 4;
    public static final int USER_TYPE_UNREALNAME = 5;
    public static final int USER_TYPE_UNKNOWN = 0;
    /**
     * Every init resets this to false, and only the four-argument overload and wider ones set it
     * again. When true, time is counted for adults as well.
     */
    public static volatile boolean useAutoCall = true;
    /**
     * The core calls this without a null check during checks, socket callbacks and onStop, so it
     * must be supplied through the five- or six-argument init.
     */
    public static AntiAddictionPlatformInter antiAddictionPlatformInter;
    static boolean useAutoTip = true;//防沉迷是否使用默认的提示UI
    private static String ANTIADDICTION_BASE_URL = "https://api-sdk.vendor.example";
    /**
     * Set only by the six-argument init; authenticate passes it on, and it stays empty otherwise.
     */
    private static String gameClientId = "";
    private static boolean isDebug = false;

    private static final int TAP_TRANS_SYMBOL = 273;
    static boolean gameStarted=false;


    /**
     * The flag is set before onResume because onResume returns early while it is false.
     */
    public static void gameStarted(){
        AntiAddictionCore.isGameStarted=true;
        AntiAddictionCore.onResume();
    }
    public static void gameStoped(){
        AntiAddictionCore.isGameStarted=false;
        AntiAddictionCore.onStop();
    }
    /**
     * 调用api进行防沉迷逻辑初始化
     */
    public static void init(Activity activity, AntiAddictionCallback aacb) {
        // A null Activity makes init a silent no-op, so no callback is ever delivered.
        if (activity == null) {
            return;
        }
        // Both flags are reset on every call, which lets the wider overloads apply their own
        // values afterwards.
        useAutoCall = false;
        useAutoTip = true;
        AntiAddictionCore.init(activity, ANTIADDICTION_BASE_URL, aacb);
    }

    public static void init(Activity activity, AntiAddictionCallback aacb, boolean useAutoTip) {
        init(activity, aacb);
        // Assigned after the narrower init, which reset it to true, so the caller's value wins.
        AntiAddictionKit.useAutoTip = useAutoTip;
    }

    /**
     * @param useCall  防沉迷使用auto call模式还是交给开发者自己管理
     */
    public static void init(Activity activity, AntiAddictionCallback aacb, boolean useAutoTip, boolean useCall) {
        init(activity, aacb, useAutoTip);
        useAutoCall = useCall;
    }

    /**
     * @param useAutoTip             防沉迷是否使用默认的提示UI
     */
    public static void init(Activity activity, AntiAddictionCallback aacb, boolean useAutoTip, boolean useCall, AntiAddictionPlatformInter antiAddictionPlatformInter) {
        init(activity, aacb, useAutoTip, useCall);
        AntiAddictionKit.antiAddictionPlatformInter = antiAddictionPlatformInter;
    }

    public static void init(Activity activity, AntiAddictionCallback aacb, boolean useAutoTip, boolean useCall, AntiAddictionPlatformInter antiAddictionPlatformInter, String clientId) {
        // Stored before initialising; it is read later by every authenticate call.
        gameClientId = clientId;
        init(activity, aacb, useAutoTip, useCall, antiAddictionPlatformInter);
    }

    /**
     * 检查防沉迷相关数据
     */
    public static void checkState() {
        AntiAddictionCore.checkState();
    }

    /**
     * 用户认证
     */
    public static void authenticate(String clientToken) {
        // An empty store game is passed through to the core unchanged.
        authenticate(clientToken, "");
    }

    public static void authenticate(String clientToken, String storeGame) {
        AntiAddictionCore.authenticate(clientToken, storeGame, gameClientId);
    }

    public static void onResume() {
        AntiAddictionCore.onResume();
    }

    public static void onStop() {
        AntiAddictionCore.onStop();
    }

    /**
     * 支付检查调用
     * 该方法的调用，需要在支付调用之前，支付按钮按下的时候进行调用检查是否允许支付
     */
    public static void checkPayLimit(final int amount) {
        AntiAddictionCore.checkPayLimit(amount);
    }

    /**
     * 支付成功的时候调用，上报支付金额
     *
     * @param amount
     */
    public static void paySuccess(int amount) {
        AntiAddictionCore.paySuccess(amount);
    }

    /**
     * 登出调用
     * 注销调用
     */
    public static void logout() {
        AntiAddictionCore.logout();
    }

    /**
     * 防沉迷错误码
     */
    public interface AntiAddictionCallback {
        /**
         * 返回防沉迷给游戏的错误码
         *
         * @param code
         */
        void onAntiAddictionResult(int code, String result);
    }

    public static String getSdkVersion() {
        return AntiAddictionCore.getSdkVersion();
    }

    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * The core reads isDebug while building the HTTP client in init, so body logging needs
     * setDebug(true) to be called before init.
     */
    public static void setDebug(boolean debug) {
        isDebug = debug;
        LogUtil.setIsDebug(debug);
    }
}
