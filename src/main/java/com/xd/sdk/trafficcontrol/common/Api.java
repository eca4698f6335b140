/*
 * Runs plain HTTP GET and form POST requests on the background pool from Utils and delivers each
 * outcome to an ApiCallback on the main thread. Both methods read the whole body and parse 2xx and
 * 3xx replies as a JSONObject. Other status codes become a ServerError carrying the body and the
 * code. Exceptions raised during the request, including a body that is not valid JSON, also go to
 * onError, so each call ends in one callback.
 */
package com.xd.sdk.trafficcontrol.common;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Api {
    /**
     * The url is opened exactly as given, so callers must build and encode any query string
     * themselves.
     */
    public static void get(final String url, final ApiCallback<JSONObject> callback) {
        Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.addRequestProperty("User-Agent", getUA());

                    int code = conn.getResponseCode();
                    StringBuilder result = new StringBuilder();

                    // Any status from 200 to 399 is treated as success and read from the normal
                    // input stream.
                    if (code >= 200 && code < 400) {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String temp;
                        // Each line is rejoined with a trailing "\n", so the text ends in a
                        // newline, which the JSON parser accepts as whitespace.
                        while ((temp = reader.readLine()) != null) {
                            result.append(temp);
                            result.append("\n");
                        }
                        // A JSONException thrown here skips notifyResult and is caught below, so
                        // malformed bodies reach onError instead of onSuccess.
                        JSONObject obj = new JSONObject(result.toString());
                        notifyResult(callback, obj);
                    } else {
                        reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        String temp;
                        while ((temp = reader.readLine()) != null) {
                            result.append(temp);
                            result.append("\n");
                        }

                        // The error body text and the numeric status travel together, so the
                        // callback can tell an HTTP error apart from a thrown exception.
                        Throwable error = new ServerError(result.toString(), code);
                        notifyError(callback, error);
                    }
                } catch (Exception e) {
                    // Copying into a final local lets the anonymous Runnable capture the
                    // exception, and posting it keeps onError on the main thread like the other
                    // paths.
                    final Exception error = e;
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                } finally {
                    // Closing the reader also closes the stream it wraps. A failed close is only
                    // logged and does not trigger a second callback.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Follows the same read-and-notify flow as get, but first writes params as a URL-encoded form
     * body.
     */
    public static void post(final String url, final HashMap<String, String> params, final ApiCallback<JSONObject> callback) {
        Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                OutputStream outStream = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // setDoOutput must be enabled before getOutputStream; otherwise
                    // HttpURLConnection refuses to hand out an output stream.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.addRequestProperty("User-Agent", getUA());
                    conn.setUseCaches(false);

                    outStream = conn.getOutputStream();
                    // Null or empty params send an empty body, although the output stream is still
                    // opened.
                    if (params != null && params.size() > 0) {
                        StringBuilder postSb = new StringBuilder();
                        for (Map.Entry<String, String> entry: params.entrySet()) {
                            if (postSb.length() != 0) {
                                postSb.append("&");
                            }
                            // Values are percent-encoded with Uri.encode while keys are appended
                            // as is; for example, name "a b" becomes "name=a%20b". HashMap
                            // iteration order decides the order of the pairs.
                            postSb.append(entry.getKey() + "=" + Uri.encode(entry.getValue()));
                        }
                        outStream.write(postSb.toString().getBytes("UTF-8"));
                        outStream.flush();
                    }
                    // Reading the response code completes the request and blocks the pool thread
                    // until the server answers.
                    int code = conn.getResponseCode();
                    StringBuilder result = new StringBuilder();

                    if (code >= 200 && code < 400) {
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String temp;
                        while ((temp = reader.readLine()) != null) {
                            result.append(temp);
                            result.append("\n");
                        }
                        JSONObject obj = new JSONObject(result.toString());
                        notifyResult(callback, obj);
                    } else {
                        reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                        String temp;
                        while ((temp = reader.readLine()) != null) {
                            result.append(temp);
                            result.append("\n");
                        }

                        Throwable error = new ServerError(result.toString(), code);
                        notifyError(callback, error);
                    }
                } catch (Exception e) {
                    final Exception error = e;
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private static final String getUA() {
        return "XDTrafficControl Android 0.0.2";
    }

    /**
     * Posts through the main-thread Handler, so the callback runs on the UI thread and may touch
     * views.
     */
    private static void notifyError(final ApiCallback callback, final Throwable error) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    private static void notifyResult(final ApiCallback callback, final JSONObject result) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * onSuccess receives the parsed JSON body. onError receives a ServerError for HTTP error
     * codes, or whatever exception was thrown.
     */
    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(Throwable e);
    }
}
