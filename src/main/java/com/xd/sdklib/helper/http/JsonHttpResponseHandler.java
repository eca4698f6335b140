/*
 * Abstract callback used by XDHTTPService.get: a parsed JSONObject on success, text or JSON on
 * failure; onFinish does nothing by default.
 */
package com.xd.sdklib.helper.http;

import org.json.JSONObject;

/**
 * 类的用途：json包装的response接口
 */

public abstract class JsonHttpResponseHandler {

    public abstract void onSuccess(JSONObject response);

    public abstract void onFail(int statusCode, String error_msg);

    public abstract void onFail(int statusCode, JSONObject response);

    public void onFinish(){

    }
}
