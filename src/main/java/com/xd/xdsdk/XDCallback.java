package com.xd.xdsdk;

/**
 * The game's view of the SDK: XDCore.mainHandler turns result codes into these calls, on the main
 * thread.
 */
public interface XDCallback {
    void onInitSucceed();

    void onInitFailed(String msg);

    void onLoginSucceed(String token);

    void onLoginFailed(String msg);

    void onLoginCanceled();

    void onLogoutSucceed();

    void onPayCompleted();

    void onPayFailed(String msg);

    void onPayCanceled();

    void onGuestBindSucceed(String token);

    void onGuestBindFailed(String msg);

    void onRealNameSucceed();

    void onRealNameFailed(String msg);

    void onProtocolAgreed();

    void onProtocolOpenSucceed();

    void onProtocolOpenFailed(String msg);

    void onBindTaptapSucceed(String msg);
}
