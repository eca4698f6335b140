/*
 * Static HTTP facade over one lazily created AsyncHttpClient that every request method shares.
 * Each request first makes sure the client exists, merges device fields into the caller's
 * parameters, and resolves a leading-slash path against either the website base or a versioned API
 * base. JSON-handler variants wrap the caller's handler in an AsyncHttpResponseHandler whose
 * callbacks parse the body string and route it to onSuccess, onFail and onFinish. It also loads
 * images through TdsImage, clears cookies, and provides helpers that rewrite or test API hosts.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.os.Build;

import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;
import com.xd.sdk.Device;
import com.xd.sdklib.helper.http.AsyncHttpClient;
import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonArrayHttpResponseHandler;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XDHTTPService {

    /**
     * Base for paths given to get, post and getImage. The v1 to v3 bases below serve the API-style
     * calls.
     */
    private static final String BASE_URL = "https://www.sdkvendor.example";

    /**
     * The v1 base, also used by get_, post_ and by postWithJSON when no version is given.
     */
    private final static String Oauth2_URL = "https://api-sdk.sdkvendor.example/v1";
    private final static String Oauth2_URL_V2 = "https://api-sdk.sdkvendor.example/v2";
    private final static String Oauth2_URL_V3 = "https://api-sdk.sdkvendor.example/v3";

    /**
     * Shared by all calls and created on first use in initialize_client.
     */
    private static AsyncHttpClient client;

    /**
     * params may be null. The map that is sent, whether new or the caller's, also carries the
     * device fields. The raw handler receives the unparsed response.
     */
    public static void get(String url, Map<String, String> params,
                           AsyncHttpResponseHandler responseHandler) {
        initialize_client();
        if(params == null){
            params = new HashMap<>();
        }

        params = addDeviceInfoInParams(params);

        client.get(getAbsoluteUrl(url), params, responseHandler);
    }


    public static void get(String url, Map<String, String> params,
                           JsonHttpResponseHandler responseHandler) {
        get(url, params, responseHandler, true);
    }

    public static void getWithoutDeviceInfo(String url, Map<String, String> params,
                                            JsonHttpResponseHandler responseHandler) {
        get(url, params, responseHandler, false);
    }

    /**
     * With addDeviceInfo false the caller's map is sent as given, except that null becomes an
     * empty map. Responses are parsed into JSON before they reach responseHandler.
     */
    public static void get(String url, Map<String, String> params,
                           final JsonHttpResponseHandler responseHandler, boolean addDeviceInfo){
        initialize_client();
        if(params == null){
            params = new HashMap<>();
        }

        if (addDeviceInfo) {
            params = addDeviceInfoInParams(params);
        }

        // The wrapper converts the string body into the JSON forms that responseHandler expects.
        client.get(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                addressJSONResponse(responseHandler, response);
            }

            @Override
            public void onFail(int statusCode, String responseString) {
                addressJSONErrorResponse(responseHandler, statusCode, responseString);
            }
        });
    }

    /**
     * The caller's JSONObject is changed in place to add the device fields. A null entity stays
     * null.
     */
    public static void post(String url, JSONObject paramEntity,
                            AsyncHttpResponseHandler responseHandler) {
        initialize_client();
        paramEntity = addDeviceInfoInEntity(paramEntity);
        client.post(getAbsoluteUrl(url), paramEntity, responseHandler);
    }

    /**
     * Wraps the caller's handler so it gets a parsed JSONObject or a failure, followed by
     * onFinish.
     */
    public static void post(String url, JSONObject paramEntity,
                            final JsonHttpResponseHandler responseHandler) {
        initialize_client();
        paramEntity = addDeviceInfoInEntity(paramEntity);
        client.post(getAbsoluteUrl(url), paramEntity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int statusCode, String responseString) {
                        addressJSONErrorResponse(responseHandler, statusCode, responseString);
                    }
                });
    }

    /**
     * apiVersion picks the base through getOauth2(url, apiVersion). The raw handler gets the
     * unparsed body.
     */
    public static void postWithJSON(String url, JSONObject paramEntity,
                                    AsyncHttpResponseHandler responseHandler, int apiVersion) {
        initialize_client();
        paramEntity = addDeviceInfoInEntity(paramEntity);

        client.postWithJSON(getOauth2(url, apiVersion), paramEntity,
                responseHandler);
    }

    /**
     * Without apiVersion the v1 base is used.
     */
    public static void postWithJSON(String url, JSONObject paramEntity,
                                    final JsonHttpResponseHandler responseHandler) {
        initialize_client();
        paramEntity = addDeviceInfoInEntity(paramEntity);

        client.postWithJSON(getOauth2(url), paramEntity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int statusCode, String responseString) {
                        addressJSONErrorResponse(responseHandler, statusCode, responseString);
                    }
                });
    }

    /**
     * Parsed-response counterpart of the apiVersion overload above.
     */
    public static void postWithJSON(String url, JSONObject paramEntity,
                                    final JsonHttpResponseHandler responseHandler, int apiVersion) {
        initialize_client();
        paramEntity = addDeviceInfoInEntity(paramEntity);

        client.postWithJSON(getOauth2(url, apiVersion), paramEntity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int statusCode, String responseString) {
                        addressJSONErrorResponse(responseHandler, statusCode, responseString);
                    }
                });
    }

    /**
     * Like postWithJSON on the v1 base, but it also hands the header string to the client.
     */
    public static void postAddHeaderWithJSON(String url,
                                             JSONObject paramEntity, final JsonHttpResponseHandler responseHandler, String header) {
        initialize_client();
        paramEntity = addDeviceInfoInEntity(paramEntity);
        client.postWithJSON(getOauth2(url),
                header, paramEntity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int statusCode, String responseString) {
                        addressJSONErrorResponse(responseHandler, statusCode, responseString);
                    }
                });
    }

    /**
     * get_ and post_ differ from get and post only in resolving paths against the v1 API base
     * instead of the website base.
     */
    public static void get_(String url, Map<String, String> params,
                            AsyncHttpResponseHandler responseHandler) {
        initialize_client();

        if(params == null){
            params = new HashMap<>();
        }

        params = addDeviceInfoInParams(params);

        client.get(getOauth2(url), params, responseHandler);
    }

    public static void post_(String url, JSONObject paramEntity,
                             final JsonHttpResponseHandler responseHandler) {
        initialize_client();
        paramEntity = addDeviceInfoInEntity(paramEntity);
        client.post(getOauth2(url), paramEntity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int statusCode, String responseString) {
                        addressJSONErrorResponse(responseHandler, statusCode, responseString);
                    }
                });
    }

    /**
     * The body is handed on as a JSON array when it parses as one, and otherwise as a JSON object.
     */
    public static void post_(String url, JSONObject paramEntity,
                             final JsonArrayHttpResponseHandler responseHandler) {
        initialize_client();

        paramEntity = addDeviceInfoInEntity(paramEntity);

        client.post(getOauth2(url), paramEntity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        addressJSONArrayResponse(responseHandler, response);
                    }

                    @Override
                    public void onFail(int statusCode, String responseString) {
                        addressJSONArrayErrorResponse(responseHandler, statusCode, responseString);
                    }
                });
    }

    /**
     * Writes into the given map itself, overwriting any caller values under the same keys. system
     * is android followed by the SDK level, e.g. android30 on API 30.
     */
    private static Map<String, String> addDeviceInfoInParams(Map<String, String> params){
        if(params == null){
            params = new HashMap<>();
        }

        // did comes from Device, and device_model is the manufacturer and model joined by a space.
        params.put("did", Device.instance().getId());
        params.put("system", "android"
                + Integer.toString(android.os.Build.VERSION.SDK_INT));
        params.put("sdk_version", XDCore.getSDKVersion());
        String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        params.put("device_model", model);

        // The native info fields are copied in order, and getString throws on a missing key. So if
        // ANID is absent, IMEI is already set but ANID and the three keys after it are skipped,
        // and the request still goes out.
        JSONObject info = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
        if (info != null) {
            try {
                params.put("IMEI", info.getString("IMEI"));
                params.put("ANID", info.getString("ANID"));
                params.put("build_serial", info.getString("build_serial"));
                params.put("os_version", info.getString("os_version"));
                params.put("app_package", info.getString("app_package"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * Puts the same fields as addDeviceInfoInParams into the JSONObject itself. A null entity is
     * returned as null with nothing added.
     */
    private static JSONObject addDeviceInfoInEntity(JSONObject paramEntity) {
        if(paramEntity == null){
            return null;
        }

        try {
            paramEntity.put("did", Device.instance().getId());
            paramEntity.put("system", "android"
                    + Integer.toString(android.os.Build.VERSION.SDK_INT));
            paramEntity.put("sdk_version", XDCore.getSDKVersion());
            String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
            paramEntity.put("device_model", model);

            JSONObject info = AndNativeInfo.getAndNativeInfo(XDPlatform.getActivity());
            if (info != null) {
                try {
                    paramEntity.put("IMEI", info.getString("IMEI"));
                    paramEntity.put("ANID", info.getString("ANID"));
                    paramEntity
                            .put("build_serial", info.getString("build_serial"));
                    paramEntity.put("os_version", info.getString("os_version"));
                    paramEntity.put("app_package", info.getString("app_package"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paramEntity;
    }


    /**
     * A body that is not a JSON object reports onFail with status -1. onFinish follows either
     * outcome.
     */
    private static void addressJSONResponse(JsonHttpResponseHandler responseHandler,
                                            String data) {
        if (responseHandler != null) {
            try {
                responseHandler.onSuccess(new JSONObject(data));
            } catch (JSONException e) {
                responseHandler.onFail(-1, "phrase json fail");
            }
            responseHandler.onFinish();
        }
    }

    /**
     * Tries an array, then an object, then reports onFail with status -1. Example: the body
     * {"a":1} fails as an array and arrives as a JSONObject.
     */
    private static void addressJSONArrayResponse(JsonArrayHttpResponseHandler responseHandler,
                                                 String data) {
        if (responseHandler != null) {
            try {
                responseHandler.onSuccess(new JSONArray(data));
            } catch (JSONException e) {
                try {
                    responseHandler.onSuccess(new JSONObject(data));
                } catch (JSONException e1) {
                    responseHandler.onFail(-1, "phrase json fail");
                }
            }
        }
    }

    /**
     * Keeps the real status code. The body is passed as a JSONObject if it parses, otherwise as
     * the raw string, with null turned into an empty string. onFinish runs afterwards.
     */
    private static void addressJSONErrorResponse(JsonHttpResponseHandler responseHandler,
                                                 int statusCode, String responseString) {
        if (responseHandler != null) {
            try {
                responseHandler.onFail(statusCode, new JSONObject(responseString));
            } catch (JSONException e) {
                responseHandler.onFail(statusCode, responseString == null ? "" : responseString);
            }
            responseHandler.onFinish();
        }
    }

    /**
     * Same fallback as addressJSONArrayResponse, but with the real status code, and ending in the
     * raw string or an empty string for null.
     */
    private static void addressJSONArrayErrorResponse(JsonArrayHttpResponseHandler responseHandler,
                                                      int statusCode, String responseString) {
        if (responseHandler != null) {
            try {
                responseHandler.onFail(statusCode, new JSONArray(responseString));
            } catch (JSONException e) {
                try {
                    responseHandler.onFail(statusCode, new JSONObject(responseString));
                } catch (JSONException e1) {
                    responseHandler.onFail(statusCode, responseString == null ? "" : responseString);
                }
            }
        }
    }

    /**
     * Relative paths resolve against the website base. The image loads with the current XDPlatform
     * activity into target.
     */
    public static void getImage(String url, final ImageTarget target) {
        TdsImage.get(XDPlatform.getActivity()).load(getAbsoluteUrl(url)).into(target);
    }



    /**
     * Callback shape for a loaded Bitmap.
     */
    public interface bitmapHandler {
        void onSuccess(Bitmap bitmap);
    }

    /**
     * Creates the shared client on the first call and returns that same instance afterwards.
     */
    public static AsyncHttpClient initialize_client(){
        if(client == null)
            client = new AsyncHttpClient();
        return client;
    }

    /**
     * Assumes the client already exists from an earlier request or initialize_client call.
     */
    public static void clearAllCookie(){
        client.clearAllCookie();
    }

    /**
     * Only a leading slash adds the prefix, and full URLs pass through unchanged. For example, /a
     * becomes BASE_URL followed by /a.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        if (relativeUrl.startsWith("/"))
            return BASE_URL + relativeUrl;
        return relativeUrl;
    }

    private static String getOauth2(String relativeUrl) {
        if (relativeUrl.startsWith("/"))
            return Oauth2_URL + relativeUrl;
        return relativeUrl;
    }

    /**
     * apiVersion 2 and 3 choose the v2 and v3 bases, and any other value, 0 or 1 included, falls
     * back to v1. Example: /user with 3 becomes Oauth2_URL_V3 followed by /user.
     */
    public static String getOauth2(String relativeUrl, int apiVersion) {
        if (relativeUrl.startsWith("/"))
            return (apiVersion == 2 ? Oauth2_URL_V2 : apiVersion == 3 ? Oauth2_URL_V3 : Oauth2_URL) + relativeUrl;
        return relativeUrl;
    }

    /**
     * Replaces every occurrence of the api-sdk host with the api-gf host, keeping the scheme and
     * path.
     */
    public static String changeToGF(String url){
        return url.replace("//api-sdk.sdkvendor.example", "//api-gf.sdkvendor.example");
    }

    /**
     * String.matches needs the whole URL to match: an http or https scheme, the api host named in
     * the pattern, then a slash. A URL without a slash after the host does not match.
     */
    public static boolean isNeedToGF(String url) {
        return url.matches("^(http|https)://api\\.sdkvendor\\.example/.*");
    }

}
