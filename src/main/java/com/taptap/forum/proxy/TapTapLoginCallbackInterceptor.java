/*
 * Routes each call made on a dynamic proxy to mCallback by method name alone, so no compile-time
 * reference to the SDK's callback type is needed; Object's own methods are answered from the
 * proxy's identity.
 */
package com.taptap.forum.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Stands behind a dynamic proxy of com.taptap.sdk.TapTapLoginCallback and hands its onSuccess,
 * onCancel and onError calls to the forum's own callback.
 */
public class TapTapLoginCallbackInterceptor implements InvocationHandler {

    private final ITapTapLoginCallbackProxy mCallback;

    public TapTapLoginCallbackInterceptor(ITapTapLoginCallbackProxy callback) {
        mCallback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "onSuccess":
                mCallback.onSuccess();
                return null;
            case "onCancel":
                mCallback.onCancel();
                return null;
            case "onError":
                // onError's first argument is cast to Throwable, so a non-Throwable there throws
                // ClassCastException out of the proxy call.
                mCallback.onError((Throwable) args[0]);
                return null;
            // equals and hashCode both use the proxy's identity, so they stay consistent with each
            // other and the proxy works as a map or set key.
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "TapTapLoginCallback(" + mCallback + ")";
            default:
                return null;
        }
    }
}
