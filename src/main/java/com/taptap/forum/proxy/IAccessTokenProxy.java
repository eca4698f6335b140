package com.taptap.forum.proxy;

import com.taptap.forum.utils.ReflectUtils;

/**
 * The token fields the forum reads, and the TapTap login SDK's current token, reached by class name.
 */
public abstract class IAccessTokenProxy {

    public abstract String getAccessToken();

    public abstract String getKid();

    public abstract String getMacKey();

    /**
     * The current com.taptap.sdk.AccessToken, or null when there is none or the SDK is absent.
     */
    public static Object getCurrentAccessToken() {
        try {
            return ReflectUtils.reflect("com.taptap.sdk.AccessToken").method("getCurrentAccessToken").get();
        } catch (Exception e) {
            return null;
        }
    }
}
