/*
 * Receives AsyncHttpClient results: raw response text, or a status code and message.
 */
package com.xd.sdklib.helper.http;

public interface AsyncHttpResponseHandler {

    void onSuccess(String response);

    void onFail(int statusCode, String error_msg);
}
