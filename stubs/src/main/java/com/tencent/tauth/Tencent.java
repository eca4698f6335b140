package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ SDK (com.tencent.tauth). There is no QQ app here: login signs in a
 * stand-in account (a fresh openid and access token at each call, which the server stand-in
 * accepts) and shares answer as the SDK does when the QQ app is missing. Results reach the
 * listener on the main thread.
 */
public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, final IUiListener listener, boolean qrcode) {
        final JSONObject values = new JSONObject();
        try {
            values.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            values.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            values.put("expires_in", 7776000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("qq: " + appId + " login(" + scope + ") -> " + values);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values));
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        System.out.println("qq: " + appId + " shareToQQ: no QQ app installed");
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onError(new UiError(-6, "QQ is not installed", "QQ is not installed")));
    }

    /**
     * Login results are handed straight to the listener, so no activity result is pending.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
