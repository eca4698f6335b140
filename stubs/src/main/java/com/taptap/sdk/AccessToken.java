// Stand-in for the TapTap login SDK: a MAC access token, read from and written to its JSON.
package com.taptap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {
    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;

    AccessToken() {
    }

    public AccessToken(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        kid = object.getString("kid");
        access_token = object.getString("access_token");
        token_type = object.optString("token_type");
        mac_key = object.getString("mac_key");
        mac_algorithm = object.optString("mac_algorithm");
    }

    /** The signed-in account's token, or null (read by name by the forum). */
    public static AccessToken getCurrentAccessToken() {
        return TapLoginHelper.currentAccessToken;
    }

    public String toJsonString() {
        try {
            return new JSONObject()
                    .put("kid", kid)
                    .put("access_token", access_token)
                    .put("token_type", token_type)
                    .put("mac_key", mac_key)
                    .put("mac_algorithm", mac_algorithm)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
