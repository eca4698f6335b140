package com.taptap.forum.proxy;

import com.taptap.forum.utils.ReflectUtils;

/**
 * Reads the login scope and the client id from the TapTap login SDK, reached by class name.
 */
public class TapTapSDKProxyImpl implements ITapTapSDk {

    private final ReflectUtils mSdkReflect;

    public TapTapSDKProxyImpl() {
        mSdkReflect = ReflectUtils.reflect("com.taptap.sdk.TapLoginHelper");
    }

    @Override
    public String getPublicProfile() {
        return mSdkReflect.field("SCOPE_PUBLIC_PROFILE").get();
    }

    @Override
    public String getClientId() {
        return mSdkReflect.method("getClientId").get();
    }
}
