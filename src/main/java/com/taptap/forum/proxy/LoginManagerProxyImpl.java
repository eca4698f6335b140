/*
 * Wraps the SDK login manager, fetched once by calling the static getInstance of
 * com.taptap.sdk.LoginManager by name, and calls its methods by name through ReflectUtils.
 * registerCallback needs the raw object from an ICallbackManagerProxy such as
 * CallbackManagerProxyImpl, and connects the caller's ITapTapLoginCallbackProxy to the SDK
 * callback interface.
 */
package com.taptap.forum.proxy;

import android.support.v4.app.Fragment;

import com.taptap.forum.utils.ReflectUtils;

import java.lang.reflect.Proxy;

/**
 * 登录功能
 */
public class LoginManagerProxyImpl implements ILoginManagerProxy {

    private Object mLoginInstance;

    public LoginManagerProxyImpl() {
        mLoginInstance = ReflectUtils.reflect("com.taptap.sdk.LoginManager")
                .method("getInstance").get();
    }

    @Override
    public Object getOriginObject() {
        return mLoginInstance;
    }

    @Override
    public boolean isLogining() {
        return ReflectUtils.reflect(mLoginInstance).method("isLogining").get();
    }

    /**
     * 注销登陆
     */
    @Override
    public void logOut() {
        ReflectUtils.reflect(mLoginInstance).method("logout");
    }

    /**
     * 授权
     */
    @Override
    public void loginWithReadPermissions(Fragment fragment, String permission) {
        // The single permission is wrapped in a one-element String array, the form passed to
        // logInWithReadPermissions.
        ReflectUtils.reflect(mLoginInstance)
                .method("logInWithReadPermissions", fragment, new String[]{permission});
    }

    /**
     * 注册回调
     */
    @Override
    public void registerCallback(ICallbackManagerProxy callbackManager, ITapTapLoginCallbackProxy proxyCallback) {
        Object originCallbackManager = callbackManager.getOriginObject();
        try {
            Class loginCallback = Class.forName("com.taptap.sdk.TapTapLoginCallback");
            // A dynamic proxy implements the callback interface, which is known only at runtime;
            // every call on it goes to a TapTapLoginCallbackInterceptor built around
            // proxyCallback.
            Object callback = Proxy.newProxyInstance(loginCallback.getClassLoader(),
                    new Class[]{loginCallback}, new TapTapLoginCallbackInterceptor(proxyCallback));
            ReflectUtils.reflect(mLoginInstance).method("registerCallback", originCallbackManager, callback);
        } catch (ClassNotFoundException e) {
            // If the callback interface class cannot be found, the stack trace is printed and no
            // callback is registered.
            e.printStackTrace();
        }
    }

}
