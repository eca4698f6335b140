/*
 * Creates an instance of com.taptap.sdk.CallbackManagerImpl by name and forwards onActivityResult
 * to it reflectively, returning its boolean result. getOriginObject hands out the raw instance so
 * that other proxies can pass it back to SDK methods.
 */
package com.taptap.forum.proxy;

import android.content.Intent;

import com.taptap.forum.utils.ReflectUtils;

public class CallbackManagerProxyImpl implements ICallbackManagerProxy {

    private ReflectUtils mCallbackReflect;

    public CallbackManagerProxyImpl() {
        mCallbackReflect = ReflectUtils.reflect("com.taptap.sdk.CallbackManagerImpl").newInstance();
    }

    @Override
    public Object getOriginObject() {
        return mCallbackReflect.get();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mCallbackReflect.method("onActivityResult", requestCode, resultCode, data).get();
    }


}
