/*
 * Opens a TapTap moment page for a user known by an XD id. openUserMoment first resolves the XD id
 * to a TapTap id with an HTTP GET to the SDK API. It then parses the caller's JSON config into a
 * moment Config. Depending on the type the server returns, it opens the page either through the
 * ISC service registry or directly through TapTapMomentSdk. Results travel only through
 * OnResultListener callbacks, with 0 for success and -1 for failure.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;

import com.tds.TdsInitializer;
import com.tds.common.isc.IscServiceManager;
import com.tds.moment.TapTapMomentSdk;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class TapMomentHelper {
    private static final int STATUS_FAIL = -1;
    private static final int STATUS_SUCCESS = 0;

    /**
     * Two positional placeholders: the XD id fills user_id and the platform app id fills
     * client_id.
     */
    private static final String CONVERT_XDID_URL = "https://api-sdk.example/v2/user/getTapIdByUserId?user_id=%1$s&client_id=%2$s";

    private static void getTapIdByXDId(String xdId, final OnResultListener callback) {
        // Blank ids fail at once without sending a request; for example "  " trims to length 0 and
        // yields STATUS_FAIL with "invalid xdId".
        if (xdId == null || xdId.trim().length() == 0) {
            if (callback != null) {
                callback.onResult(STATUS_FAIL, "invalid xdId");
            }
            return;
        }
        String url = String.format(CONVERT_XDID_URL, xdId, XDPlatform.getAppid());
        XDHTTPService.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // 成功则返回
                try {
                    int status = response.getInt("status");
                    // The server signals success with status 1. The callback then gets the whole
                    // response JSON as text, which openUserMoment parses for "id" and "type".
                    if (status == 1) {
                        if (callback != null) {
                            callback.onResult(STATUS_SUCCESS, response.toString());
                        }
                    } else {
                        if (callback != null) {
                            String msg = response.getString("msg");
                            callback.onResult(STATUS_FAIL, msg);
                        }
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onResult(STATUS_FAIL, e.getMessage());
                    }
                }
            }

            @Override
            public void onFail(int statusCode, JSONObject responseBody) {
                if (callback != null) {
                    callback.onResult(STATUS_FAIL, responseBody.toString());
                }
            }

            @Override
            public void onFail(int statusCode, String responseBody) {
                if (callback != null) {
                    callback.onResult(STATUS_FAIL, responseBody);
                }
            }
        });
    }

    public static void initSdk(Activity context) {
        TdsInitializer.enableMoment(context);
    }

    /**
     * config is a JSON string with an integer "orientation". No result reaches the caller, and every
     * failure is dropped here.
     */
    public static void openUserMoment(final String config, String xdId) {
        getTapIdByXDId(xdId, new OnResultListener() {
            @Override
            public void onResult(int resultCode, String data) {
                if (resultCode == STATUS_SUCCESS) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String tapId = jsonObject.getString("id");
                        // A missing type counts as 1, so the ISC route is the default; any other
                        // value opens the page through TapTapMomentSdk directly.
                        int type = jsonObject.optInt("type", 1);
                        // Null when config is not valid JSON or lacks an integer orientation; the
                        // null is passed on unchanged to whichever open call runs.
                        TapTapMomentSdk.Config tapConfig = parseConfig(config);

                        if (type == 1) {
                            IscServiceManager.service("TapMoment").method("openTapMoment").call(tapConfig, tapId);
                        } else {
                            TapTapMomentSdk.openUserMoment(tapConfig, tapId);
                        }
                    } catch (Exception e) {
                    }
                }

            }
        });
    }

    /**
     * Builds a Config that carries only the orientation; any parsing exception yields null instead
     * of propagating.
     */
    private static TapTapMomentSdk.Config parseConfig(String config) {
        try {
            JSONObject jsonConfig = new JSONObject(config);
            int orientation = jsonConfig.getInt("orientation");
            TapTapMomentSdk.Config configResult = new TapTapMomentSdk.Config();
            configResult.setOrientation(orientation);
            return configResult;
        } catch (Exception e) {
        }
        return null;
    }
}
