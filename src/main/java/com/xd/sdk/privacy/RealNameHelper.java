/*
 * Posts a user's real name and ID number, with an access token and a temporary flag, to the
 * real-name endpoint and passes the outcome to an optional Callback. A parsed JSON reply goes to
 * onSuccess unchanged. A network-level failure yields a fixed message, and a JSON error reply
 * yields its error_description.
 */
package com.xd.sdk.privacy;

import com.xd.sdk.Callback;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameHelper {

    public static final String TAG = "RealNameHelper";
    private static final String API_REAL_NAME = "https://api-sdk.vendor.example/v1/user/user_fcm_set";

    public static void fetch(String realName, String realId, String access_token, boolean isTmp, final Callback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("access_token", access_token);
            // The server receives the flag as the string "1" or "0", not as a JSON boolean.
            data.put("is_tmp", isTmp ? "1" : "0");
            data.put("realname", realName);
            data.put("realid", realId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        XDHTTPService.post(API_REAL_NAME, data, new JsonHttpResponseHandler() {
            public void onSuccess(JSONObject data) {
                XDPlatform.buildMessage("");
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            public void onFail(int code, String msg) {
                XDPlatform.buildMessage("");
                if (callback != null) {
                    callback.onFailure("网络连接失败，请稍后再试！");
                }
            }

            public void onFail(int code, JSONObject data) {
                XDPlatform.buildMessage("");
                // optString returns an empty string instead of throwing when the key is missing.
                String message = data.optString("error_description");
                if (callback != null) {
                    callback.onFailure(message);
                }
            }
        });
    }
}
