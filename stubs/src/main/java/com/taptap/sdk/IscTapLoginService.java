// Stand-in for the TapTap login SDK's ISC service "TapLogin" (registered by TapLoginHelper.init):
// login answers on the main thread with an Intent whose "token" extra is the new token's JSON, or
// fails ("Login cancel" when cancelled). handleLoginError logs out when a reply says the token is
// no longer valid.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.reactor.Observable;

import org.json.JSONObject;

@IscService("TapLogin")
public class IscTapLoginService {

    @IscMethod("login")
    public static Observable<Intent> login(Activity activity, String sdkName, String[] permissions) {
        return Observable.create(subscriber -> new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token;
            try {
                token = TapLoginHelper.signIn();
            } catch (Exception e) {
                subscriber.onError(e);
                return;
            }
            subscriber.onNext(new Intent().putExtra("token", token.toJsonString()));
            subscriber.onCompleted();
        }));
    }

    @IscMethod("currentAccessToken")
    public static String currentAccessToken() {
        AccessToken token = TapLoginHelper.currentAccessToken;
        return token == null ? null : token.toJsonString();
    }

    @IscMethod("setCurrentAccessToken")
    public static void setCurrentAccessToken(String token) throws Exception {
        TapLoginHelper.currentAccessToken = token == null || token.isEmpty() ? null : new AccessToken(token);
    }

    @IscMethod("currentProfile")
    public static String currentProfile() {
        Profile profile = TapLoginHelper.currentProfile;
        return profile == null ? null : profile.toJsonString();
    }

    /** data: a failed reply's body; "error" (at the top or in "data") access_denied or invalid_token logs out. */
    public static void handleLoginError(String data) {
        try {
            JSONObject reply = new JSONObject(data);
            JSONObject inner = reply.optJSONObject("data");
            String error = inner != null && inner.has("error") ? inner.optString("error") : reply.optString("error");
            if ("access_denied".equals(error) || "invalid_token".equals(error)) {
                TapLoginHelper.logout();
            }
        } catch (Exception ignored) {
            // not a JSON reply: not a login error
        }
    }
}
