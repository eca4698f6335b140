package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK (com.tencent.tauth): the listener of a QQ login or share.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
