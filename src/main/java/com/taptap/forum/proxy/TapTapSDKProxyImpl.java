package com.taptap.forum.proxy;

import com.taptap.forum.utils.ReflectUtils;

/**
 * The login scope the forum asks for, and the client id the TapTap login SDK was started with,
 * reached by class name.
 */
public class TapTapSDKProxyImpl implements ITapTapSDk {

    private final ReflectUtils mLoginHelperReflect;

    public TapTapSDKProxyImpl() {
        mLoginHelperReflect = ReflectUtils.reflect("com.taptap.sdk.TapLoginHelper");
    }

    @Override
    public String getPublicProfile() {
        return "public_profile";
    }

    @Override
    public String getClientId() {
        return mLoginHelperReflect.method("getClientId").get();
    }
}
