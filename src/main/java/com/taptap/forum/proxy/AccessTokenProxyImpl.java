/*
 * Reads the access token, kid and mac key from an object of any type through ReflectUtils field
 * lookups, so the wrapped object must declare fields named access_token, kid and mac_key.
 */
package com.taptap.forum.proxy;

import com.taptap.forum.utils.ReflectUtils;

public class AccessTokenProxyImpl extends IAccessTokenProxy {

    private ReflectUtils mObjectReflect;

    public AccessTokenProxyImpl(Object obj) {
        mObjectReflect = ReflectUtils.reflect(obj);
    }

    @Override
    public String getAccessToken() {
        return mObjectReflect.field("access_token").get();
    }

    @Override
    public String getKid() {
        return mObjectReflect.field("kid").get();
    }

    @Override
    public String getMacKey() {
        return mObjectReflect.field("mac_key").get();
    }
}
