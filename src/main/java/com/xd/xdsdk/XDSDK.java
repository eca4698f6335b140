/*
 * Exposes the SDK as static entry points that each forward to XDCore; this class holds no state of
 * its own. Most methods pass their arguments through unchanged. A few rename the target, reorder
 * arguments or fill in a default, and logout also ends the AntiAddictionKit session. Results reach
 * the caller through XDCore's return values or through the listener and callback objects passed
 * in.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taptap.antiaddiction.core.AntiAddictionKit;

import java.util.Map;

import org.json.JSONObject;

/**
 * SDK的操作主类
 */
public class XDSDK {

    /**
     * 设置要显示的第三方登录入口
     */
    public static void setLoginEntries(String[] entries) {
        XDCore.setLoginEntries(entries);
    }

    public static void clearRole() {
        XDCore.clearRole();
    }

    public static void setServer(String serverId) {
        XDCore.setServer(serverId);
    }

    /**
     * @param callback 设置回调接口
     */
    public static void setCallback(XDCallback callback) {
        // The callback is passed straight through; this class keeps no reference to it.
        XDCore.setCallback(callback);
    }

    /**
     * 获取SDK版本号
     */
    public static String getSDKVersion() {
        return XDCore.getSDKVersion();
    }

    /**
     * @param onResultListener 回调对象
     *                         获取当前用户信息
     */
    public static void getCurrentUserInfo(OnResultListener onResultListener) {
        // Returns nothing itself; the user information reaches the caller through
        // onResultListener.
        XDCore.getCurrentUserInfo(onResultListener);
    }

    /**
     * 初始化SDK，最后一个参数默认为true
     */
    public static void initSDK(Activity activity, String xdAppId, int orientation, String channel,
                               String version, boolean enableTapdb) {
        // XDCore takes orientation after enableTapdb, unlike this signature. This overload always
        // passes enableMoment as true.
        XDCore.initSDK(activity, xdAppId, channel, version, enableTapdb, orientation, true);
    }

    /**
     * 初始化SDK
     */
    public static void initSDK(Activity activity, String xdAppId, int orientation, String channel, String version
            , boolean enableTapdb, boolean enableMoment) {
        // Same forwarding with the caller's enableMoment. Keep this argument order in step with the
        // overload above.
        XDCore.initSDK(activity, xdAppId, channel, version, enableTapdb, orientation, enableMoment);
    }

    /**
     * 登录接口
     */
    public static void login() {
        XDCore.login();
    }

    /**
     * 一键登录
     */
    public static void autoLogin() {
        XDCore.autoLogin();
    }

    /**
     * 登出，同时登出防沉迷
     */
    public static void logout() {
        // Ends the XD session first and the AntiAddictionKit session second, both from this single
        // call, so callers need not log out of anti-addiction separately.
        XDCore.logout();
        AntiAddictionKit.logout();
    }

    /**
     * 判断是否登录
     */
    public static boolean isLoggedIn() {
        return XDCore.isLoggedIn();
    }

    /**
     * 用户中心
     */
    public static boolean openUserCenter() {
        return XDCore.openUserCenter();
    }

    /**
     * 游客登录
     */
    public static void guestLogin() {
        // Forwards to XDCore.loginByGuest; the target's name differs from this method's.
        XDCore.loginByGuest();
    }

    /**
     * taptap 登录
     */
    public static void taptapLogin() {
        // Forwards to XDCore.loginByTap.
        XDCore.loginByTap();
    }

    /**
     * 绑定taptap
     */
    public static void bindTapAccount(JSONObject result, OnResultListener listener) {
        // The JSONObject and the listener pass through unchanged; the bind outcome comes back
        // through the listener.
        XDCore.bindTapAccount(result, listener);
    }

    /**
     * qq登录直接跳转web登录
     */
    public static void setQQWeb() {
        XDCore.setQQWeb();
    }

    /**
     * 微信登录直接跳转web登录
     */
    public static void setWXWeb() {
        XDCore.setWXWeb();
    }

    /**
     * 支付接口
     */
    public static boolean pay(Map<String, String> extra) {
        // The extra map is passed through unchanged, and the boolean result comes straight from
        // XDCore.pay.
        return XDCore.pay(extra);
    }

    public static void openBindTapDialog(OnResultListener listener) {
        // Forwards the listener to XDCore.openBindTapDialog; nothing is returned here.
        XDCore.openBindTapDialog(listener);
    }

    /**
     * 显示VC悬浮按钮
     */
    public static void showVC() {
        XDCore.showVC();
    }

    /**
     * 关闭QQ登录
     */
    public static void hideQQ() {
        XDCore.hideQQ();
    }

    /**
     * 关闭微信登录
     */
    public static void hideWX() {
        XDCore.hideWX();
    }

    /**
     * 关闭taptap登录
     */
    public static void hideTapTap() {
        XDCore.hideTapTap();
    }

    /**
     * 关闭苹果登录
     */
    public static void hideApple() {
        XDCore.hideApple();
    }

    /**
     * 关闭游客登录
     */
    public static void hideGuest() {
        XDCore.hideGuest();
    }

    /**
     * 用户绑定界面
     */
    public static void openUserBindView() {
        XDCore.openUserBindView();
    }

    /**
     * 打开实名界面
     */
    public static void openRealName() {
        XDCore.openRealName();
    }

    /**
     * 设置实名信息
     *
     * @param name 实名名称
     * @param idc  实名身份证
     */
    public static void sendRealNameInfo(String name, String idc) {
        // Forwards to XDCore.setRealNameInfo in the same order as here: name first, idc second.
        XDCore.setRealNameInfo(name, idc);
    }

    /**
     * 打开手机界面
     */
    public static void openRealNameAndPhoneView() {
        XDCore.openRealNameAndPhoneView();
    }

    public static void openMobileVerifyView() {
        // Forwards to XDCore.openBindMobile, whose name differs from this method's.
        XDCore.openBindMobile();
    }

    /**
     * 打开用户反馈
     */
    public static void userFeedback() {
        // Forwards to XDCore.openReport.
        XDCore.openReport();
    }

    /**
     * @param onResultListener 回调对象
     *                         验证taptap的token
     */
    public static void validateTapToken(JSONObject result, OnResultListener onResultListener) {
        // Passes the JSONObject to XDCore for checking; the verdict reaches the caller through
        // onResultListener.
        XDCore.validateTapToken(result, onResultListener);
    }

    /**
     * @param onResultListener 回调对象
     *                         获取taptap的token
     */
    public static void getTapToken(OnResultListener onResultListener) {
        XDCore.getTapToken(onResultListener);
    }

    /**
     * 获取登陆者的access_token
     */
    public static String getAccessToken() {
        return XDCore.getAccessToken();
    }

    /**
     * 退出页面
     *
     * @param exitCallback 回调
     */
    public static void exit(ExitCallback exitCallback) {
        // Only forwards exitCallback; whatever the exit flow decides reaches the caller through
        // it.
        XDCore.exit(exitCallback);
    }

    /**
     * 用户进入游戏
     */
    public static void gameStarted() {
        XDCore.gameStarted();
    }

    /**
     * 用户暂停游戏
     */
    public static void gameStoped() {
        // Forwards to XDCore.gameStoped, keeping the same spelling.
        XDCore.gameStoped();
    }

    /**
     * 生命周期回调
     */
    public static void onResume(Activity baseActivity) {
        // Hands the caller's activity to XDCore.onResume; the stop counterpart is onStop below.
        XDCore.onResume(baseActivity);
    }

    /**
     * 生命周期回调
     */
    public static void onStop(Activity baseActivity) {
        XDCore.onStop(baseActivity);
    }

    /**
     * 打开用户动态
     */
    public static void openUserMoment(String config, String xdId) {
        // Both strings are forwarded unchanged to XDCore.openUserMoment.
        XDCore.openUserMoment(config, xdId);
    }

    /**
     * 打开服务协议/隐私协议
     */
    public static void openProtocol(int type) {
        // Forwards type unchanged to XDCore.openUserProtocol, which decides which protocol each
        // value opens.
        XDCore.openUserProtocol(type);
    }

    /**
     * 获取广告渠道名称
     */
    public static String getAdChannelName(Context context) {
        // The Context is only forwarded; the name comes from XDCore.getAdChannelName.
        return XDCore.getAdChannelName(context);
    }

    /**
     * 打开隐私政策的dialog
     */
    public static void openPrivacyDialog() {
        XDCore.openPrivacyDialog();
    }

    /**
     * 设置角色信息
     */
    public static void setRole(String roleId, String roleName, String serverId) {
        // Calls XDCore's three-argument setRole, which takes no server name.
        XDCore.setRole(roleId, roleName, serverId);
    }

    /**
     * Same as the three-argument form, with serverName forwarded as a fourth value.
     */
    public static void setRole(String roleId, String roleName, String serverId, String serverName) {
        XDCore.setRole(roleId, roleName, serverId, serverName);
    }

    public static void setLevel(int level) {
        // Forwards the level unchanged to XDCore.setLevel.
        XDCore.setLevel(level);
    }

    /**
     * 带回调的获取当前tap的token
     */
    public static void getCurrentTapToken(boolean useCache, OnResultListener onResultListener) {
        // useCache is forwarded as given; the no-flag overload below fixes it at false.
        XDCore.getCurrentTapToken(useCache, onResultListener);
    }

    /**
     * 获取当前tap的token
     */
    public static void getCurrentTapToken(OnResultListener onResultListener) {
        // Defaults useCache to false, so this behaves exactly like getCurrentTapToken(false,
        // onResultListener).
        XDCore.getCurrentTapToken(false, onResultListener);
    }

    /**
     * 扩展功能 Activity结果回调
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Forwards all three values unchanged; call it from the host activity's result handler so
        // XDCore receives them.
        XDCore.onActivityResultData(requestCode, resultCode, data);
    }
}
