package com.taptap.antiaddiction.uiinterface;

import com.taptap.antiaddiction.OnResultListener;

/**
 * The UI the host SDK gives the kit (AntiAddictionKit.init): tips, progress and the count-down pop.
 */
public interface AntiAddictionPlatformInter {
    boolean hasTipDialogShow();

    void dismissProgress();

    void showAuthTipProgress();

    void showAccountTip(int code, String msg);

    void showAccountTip(AccountLimitTipEnum accountLimitTipEnum, StrictTypeEnum strictTypeEnum, String title, String description, OnResultListener listener);

    void showAccountLimitTip(AccountLimitTipEnum accountLimitTipEnum, String title, String msg, int popTime, OnResultListener listener);

    void showAccountLimitTip(AccountLimitTipEnum accountLimitTipEnum, String title, String msg, OnResultListener listener, int popTime, boolean showPrivilege);

    void openRealNameAndPhoneDialog(int code, OnResultListener listener);

    /**
     * @param content  the text once the count-down is over
     * @param restTime  seconds of play left
     * @param finalMode what ends the time: 1 the night's protected hours, 2 the day's play time
     */
    void showCountTimePop(String title, String content, int restTime, int finalMode);

    void dismissCountTimePop(boolean forceLogout);

    void dismissCountTimePopByLoginStateChange();

    void webSocketStatusChanged(boolean connected);
}
