/*
 * Sends GET and POST requests asynchronously through a shared TDS API client and reports each
 * result to an AsyncHttpResponseHandler. Every request passes through addCommonHead, which adds
 * gzip Accept-Encoding and, when cookies exist, a Cookie header, and then runs on the io
 * scheduler. Calls made on the main thread get their callbacks on the main thread. The constructor
 * registers the shared client once per process under the SDK name and installs a cookie manager as
 * the default CookieHandler. Failures are mapped to a status code and a message before onFail is
 * called.
 */
package com.xd.sdklib.helper.http;

import android.os.Looper;
import android.text.TextUtils;

import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.exception.ServerException;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 类的用途：http请求库
 */
public class AsyncHttpClient {

    /**
     * Key under which the shared TdsApiClient is registered in and looked up from Skynet.
     */
    private final String SDK_NAME = "xdsdk";
    private CookieStore cookieStore;


    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    private static final int DEFAULT_SOCKET_TIMEOUT = 10 * 1000;

    private static final String ENCODING_GZIP = "gzip";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Static, so the first constructor call registers the client once per process and every
     * instance shares it.
     */
    private static TdsApiClient tdsApiClient;
    private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

    public AsyncHttpClient() {
        if (tdsApiClient == null) {
            // Registered with an empty base URL and a default TdsHttp client, then fetched back by
            // the same name.
            Skynet.getInstance().registerTdsClient(SDK_NAME, new TdsApiClient.Builder()
                    .baseUrl("")
                    .tdsClient(new TdsHttp.Client.Builder().build())
                    .build());
            tdsApiClient = Skynet.getInstance().getTdsApiClient(SDK_NAME);
        }

        // cookieManager is an instance field, so each new AsyncHttpClient builds its own manager
        // and replaces the process-wide default CookieHandler with it.
        if (cookieManager == null) {
            cookieManager = new MyCookieManager();
            cookieManager.setCookiePolicy(new CookiePolicy() {
                @Override
                public boolean shouldAccept(URI uri, HttpCookie cookie) {
                    // Cookies are stored only for URIs that contain the SDK API host; all others,
                    // and a null URI, are rejected.
                    if (uri != null && uri.toString().contains("api-sdk.example")) {
                        return true;
                    }
                    return false;
                }
            });
            CookieHandler.setDefault(cookieManager);
        }
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        get(url, null, responseHandler);
    }

    public void get(String url, Map<String, String> params, AsyncHttpResponseHandler responseHandler) {
        sendGetRequest(url, null, params, responseHandler);
    }

    public void get(String url, Map<String, String> headParam, Map<String, String> params, AsyncHttpResponseHandler responseHandler) {
        sendGetRequest(url, headParam, params, responseHandler);
    }

    protected void sendGetRequest(String url, Map<String, String> headParam, Map<String, String> params, final AsyncHttpResponseHandler responseHandler) {
        // With no handler the request is not sent at all.
        if (responseHandler == null) {
            return;
        }
        headParam = addCommonHead(headParam);
        Observable<String> observable = tdsApiClient.getAsync(url, params, headParam).subscribeOn(Schedulers.io());
        // Calls made on the main thread get their callbacks on the main thread; from any other
        // thread the callbacks run on whichever scheduler thread emits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observable = observable.observeOn(AndroidSchedulers.mainThread());
        }
        observable
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String response) {
                        responseHandler.onSuccess(response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A server error reports its HTTP status with the response body, or with
                        // the exception message when the body is empty, and never passes null. For
                        // example, a 500 with an empty body and message "Internal" gives
                        // onFail(500, "Internal"). Any other error uses status -1 and the
                        // throwable's own message.
                        if (throwable instanceof ServerException) {
                            ServerException serverException = (ServerException) throwable;
                            String msg;
                            if (TextUtils.isEmpty(serverException.responseBody)) {
                                msg = serverException.message;
                            } else {
                                msg = serverException.responseBody;
                            }
                            responseHandler.onFail(serverException.statusCode, msg == null ? "" : msg);
                        } else {
                            responseHandler.onFail(-1, throwable.getMessage());
                        }
                    }
                });
    }

    /**
     * Same flow as sendGetRequest, but posts jsonData along with the optional form params; error
     * mapping is identical.
     */
    protected void sendPostRequest(String url, Map<String, String> headParam, Map<String, String> params, JSONObject jsonData, final AsyncHttpResponseHandler responseHandler) {
        if (responseHandler == null) {
            return;
        }
        headParam = addCommonHead(headParam);
        Observable<String> observable = tdsApiClient.postAsync(url, params,
                headParam,
                jsonData).subscribeOn(Schedulers.io());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observable = observable.observeOn(AndroidSchedulers.mainThread());
        }
        observable
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String response) {
                        responseHandler.onSuccess(response);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof ServerException) {
                            ServerException serverException = (ServerException) throwable;
                            String msg;
                            if (TextUtils.isEmpty(serverException.responseBody)) {
                                msg = serverException.message;
                            } else {
                                msg = serverException.responseBody;
                            }
                            responseHandler.onFail(serverException.statusCode, msg == null ? "" : msg);
                        } else {
                            responseHandler.onFail(-1, throwable.getMessage());
                        }
                    }
                });
    }

    public void post(String url, AsyncHttpResponseHandler responseHandler) {
        post(url, null, responseHandler);
    }

    public void post(String url, JSONObject body, AsyncHttpResponseHandler responseHandler) {
        post(url, null, body, responseHandler);
    }

    public void post(String url, String accessTocken, JSONObject body, AsyncHttpResponseHandler responseHandler) {
        // An empty URL returns without a request or a callback.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Map<String, String> headParam = new HashMap<>();
        // Authorization is added only for a non-empty token, and the body is always labelled as
        // form-urlencoded.
        if (!TextUtils.isEmpty(accessTocken)) {
            headParam.put("Authorization", accessTocken);
        }
        headParam.put("Content-Type", "application/x-www-form-urlencoded");
        sendPostRequest(url, headParam, null, body, responseHandler);
    }

    /**
     * No Content-Type is set here; only the common headers are added.
     */
    public void postWithJSON(String url, JSONObject body, AsyncHttpResponseHandler responseHandler) {
        sendPostRequest(url, null, null, body, responseHandler);
    }


    public void postWithJSON(String url, String accessTocken, JSONObject body, AsyncHttpResponseHandler responseHandler) {
        Map<String, String> headParam = new HashMap<>();
        // Unlike post, this sets the Authorization header even when the token is null or empty.
        headParam.put("Authorization", accessTocken);
        sendPostRequest(url, headParam, null, body, responseHandler);
    }

    public void postAddHeader(String url, Map<String, String> headParam, JSONObject jsonData,
                              AsyncHttpResponseHandler responseHandler) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The caller's map is reused and modified: Content-Type and the common headers are written
        // into it.
        if (headParam == null) {
            headParam = new HashMap<>();
        }
        headParam.put("Content-Type", "application/x-www-form-urlencoded");
        sendPostRequest(url, headParam, null, jsonData, responseHandler);
    }

    public void postAddHeaderWithJSON(String url, Map<String, String> headParam, JSONObject jsonData,
                                      AsyncHttpResponseHandler responseHandler) {
        // Skips the URL check and the Content-Type header; the given map, if any, still receives
        // the common headers.
        sendPostRequest(url, headParam, null, jsonData, responseHandler);
    }

    /**
     * Mutates and returns the given map, or a new one when null; an existing Cookie or
     * Accept-Encoding entry is overwritten.
     */
    private Map<String, String> addCommonHead(Map<String, String> headParam) {
        if (headParam == null) {
            headParam = new HashMap<>();
        }

        String cookieStr = getCookieString();
        if (!TextUtils.isEmpty(cookieStr)) {
            headParam.put("Cookie", cookieStr);
        }

        headParam.put(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);

        return headParam;
    }

    private String getCookieString() {
        String cookieValue = null;

        // Joins name=value pairs with ";" and no space, so cookies a=1 and b=2 give "a=1;b=2".
        // Returns null when the store is null or empty, so no Cookie header is sent.
        if (cookieStore != null && cookieStore.getCookies().size() > 0) {
            StringBuilder cookieBuilder = new StringBuilder();

            List<HttpCookie> cookies = cookieStore.getCookies();
            int count = cookies.size();
            for (int i = 0; i < count; i++) {
                HttpCookie cookie = cookies.get(i);
                cookieBuilder.append(cookie.getName() + "=" + cookie.getValue());
                if (i < count - 1)
                    cookieBuilder.append(";");
            }
            cookieValue = cookieBuilder.toString();
        }

        return cookieValue;
    }

    /**
     * Manager set as the default CookieHandler by the constructor.
     */
    private CookieManager cookieManager;

    public void setCookieStore(CookieStore cookieStore) {
    }

    /**
     * Empties the store of this instance's cookie manager, if one exists.
     */
    public void clearAllCookie() {
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
    }
}
