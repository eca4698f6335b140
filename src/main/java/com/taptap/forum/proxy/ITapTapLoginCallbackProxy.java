/*
 * Login outcome callback: success, cancel, or error with its Throwable.
 */
package com.taptap.forum.proxy;

public interface ITapTapLoginCallbackProxy {

    void onSuccess();

    void onCancel();

    void onError(Throwable e);
}
