/*
 * Callback contract for JSON responses that may be objects or arrays; implementers must supply all
 * five success and failure variants.
 */
package com.xd.sdklib.helper.http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类的用途：json被response接口
 */
public interface JsonArrayHttpResponseHandler {

    public void onSuccess(JSONArray response);

    public void onSuccess(JSONObject response);

    public void onFail(int statusCode, String error_msg);

    public void onFail(int statusCode, JSONObject response);

    public void onFail(int statusCode, JSONArray response);

}
