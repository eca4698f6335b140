/*
 * Asks the traffic-control server whether this app may proceed and sorts the JSON reply into
 * succeed, pending or failed for the caller's Callback. A token called origin_time is kept in
 * private SharedPreferences between calls. It is sent with each request (-1 when nothing is
 * stored), replaced by the server's "origin" value on any non-success reply that carries one, and
 * removed on success.
 */
package com.xd.sdk.trafficcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.sdk.trafficcontrol.common.Api;

import org.json.JSONObject;

public class XDTrafficControlHelper {
    private static final String SP_NAME = "com.xd.sdk.trafficcontrol.sp";
    private static final String BASE_URL = "https://traffic.vendor.example";
    private static final String CHECK_URL = BASE_URL + "/traffic_control/check";
    private static final String ORIGIN_TIME_KEY = "origin_time";
    private static final long TIME_EXPIRED = 360 * 1000L;

    public static void checkResult(Context context, String appid, final Callback callback) {
        // Without a callback no request is sent, because the result would have nowhere to go.
        if (callback == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        long origin_time = sp.getLong(ORIGIN_TIME_KEY, -1);

        // appid and the token go into the query string as given; for example, appid "abc" with
        // nothing stored yields "?appid=abc&origin_time=-1".
        String url = CHECK_URL + "?appid=" + appid + "&" + ORIGIN_TIME_KEY + "=" + origin_time;
        Api.get(url, new Api.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    int code = data.getInt("code");
                    // A non-200 code is reported as a failure carrying the full JSON text, and the
                    // stored token is left untouched.
                    if (code != 200) {
                        callback.onFailed(data.toString());
                        return;
                    }

                    String result = data.getString("result");
                    if (result.equals("success")) {
                        editor.remove(ORIGIN_TIME_KEY);
                        editor.apply();
                        callback.onSucceed();
                        return;
                    }

                    // Any other result keeps the server's latest origin value for the next check.
                    if (data.has("origin")) {
                        long origin_time = data.getLong("origin");
                        editor.putLong(ORIGIN_TIME_KEY, origin_time);
                        editor.apply();
                    }

                    // A pending reply passes the server's delay value through unchanged, while any
                    // other result string is reported as a failure carrying the whole reply.
                    if (result.equals("pending")) {
                        final long delay = data.getLong("delay");
                        callback.onPending(delay);
                    } else {
                        callback.onFailed(data.toString());
                    }
                } catch (Exception e) {
                    // Missing keys or wrongly typed values in the reply land here, and the
                    // exception message becomes the failure text.
                    callback.onFailed(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                callback.onFailed(e.getMessage());
            }
        });
    }

    public interface Callback {
        void onSucceed();

        void onFailed(final String errorMsg);

        void onPending(final long sec);
    }
}
