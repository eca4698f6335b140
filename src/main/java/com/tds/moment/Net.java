/*
 * Sends blocking HTTP GET and POST requests with fixed timeouts, a custom User-Agent and up to
 * three attempts spaced one second apart. The async wrappers run a request on a background
 * executor and parse the body as JSON. They then post either the JSON or a NetworkException back
 * through the callback on the UI thread. The quiet variants run on a separate queue and discard
 * both result and error.
 */
package com.tds.moment;

import com.xd.ads.common.net.Streams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Blocking HTTP helpers plus async wrappers that run requests off the caller's thread and report
 * back on the UI thread.
 */
public class Net {

    /**
     * Timeouts are in milliseconds, so each attempt waits up to 3 s to connect and 3 s per read.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    /**
     * Total attempts, counting the first one.
     */
    private static final int MAX_RETRY_TIMES = 3;
    private static final int READ_TIMEOUT = 3000;
    private static final String TAG = "Net";

    /**
     * Caching is disabled, and the request method is left for the caller to set.
     */
    public static HttpURLConnection createHttpURLConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty("User-Agent", getUA());
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        return connection;

    }

    /**
     * Caller headers are added before the User-Agent. Because addRequestProperty appends rather
     * than replaces, a caller-supplied User-Agent is sent alongside the default one.
     */
    public static HttpURLConnection createHttpURLConnection(String urlString, Map<String, String> head) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (head != null) {
            for (String key : head.keySet()) {
                connection.addRequestProperty(key,head.get(key));
            }
        }
        connection.addRequestProperty("User-Agent", getUA());
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        return connection;

    }
    public static void get(final String url, final Callback<JSONObject> callback) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String content = getSyncWithRetry(url);
                    JSONObject jsonObject = new JSONObject(content);
                    notifyResult(callback, jsonObject);
                } catch (Exception e) {
                    // The wrapper uses the message-only constructor, so its code stays 0. An HTTP
                    // status from the last attempt survives only in the wrapped cause.
                    notifyError(callback, new NetworkException(e.getMessage(), e));
                }
            }
        });
    }

    public static void get(final String url, final Map<String,String> head, final Callback<JSONObject> callback) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String content = getSyncWithRetry(url,head);
                    JSONObject jsonObject = new JSONObject(content);
                    notifyResult(callback, jsonObject);
                } catch (Exception e) {
                    notifyError(callback, new NetworkException(e.getMessage(), e));
                }
            }
        });
    }

    /**
     * Unlike get, this uses runOnQueue, and the response body is discarded.
     */
    public static void getQuiet(final String url) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    getSyncWithRetry(url);
                } catch (Exception e) {
                    // failures are ignored
                }
            }
        });
    }

    /**
     * Any status below 200 or at 400 and above reads the error stream and throws with that status.
     * For example, a 404 throws NetworkException(404, errorBody); a 200 returns the response body
     * as a string.
     */
    private static String getSync(String url) throws IOException, NetworkException {
        HttpURLConnection connection = createHttpURLConnection(url);
        connection.setRequestMethod("GET");
        int code = connection.getResponseCode();
        if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String responseString = Streams.read(connection.getErrorStream());
            throw new NetworkException(code, responseString);
        }
        return Streams.read(connection.getInputStream());
    }


    private static String getSync(String url, Map<String,String> head) throws IOException, NetworkException {
        HttpURLConnection connection = createHttpURLConnection(url,head);
        connection.setRequestMethod("GET");
        int code = connection.getResponseCode();
        if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String responseString = Streams.read(connection.getErrorStream());
            throw new NetworkException(code, responseString);
        }
        return Streams.read(connection.getInputStream());
    }

    /**
     * times counts attempts, so there are at most three calls with a one-second sleep between
     * them. The catch covers NetworkException too, so HTTP error statuses are retried like I/O
     * failures. The third failure is rethrown. An interrupt during the sleep exits the loop with
     * InterruptedException.
     */
    private static String getSyncWithRetry(String url) throws IOException, NetworkException, InterruptedException {
        int times = 0;
        while (true) {
            try {
                times++;
                return getSync(url);
            } catch (Exception e) {
                if (times == MAX_RETRY_TIMES) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }
    
    private static String getSyncWithRetry(String url, Map<String,String> head) throws IOException, NetworkException, InterruptedException {
        int times = 0;
        while (true) {
            try {
                times++;
                return getSync(url,head);
            } catch (Exception e) {
                if (times == MAX_RETRY_TIMES) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * The agent is the fixed product tag and version followed by the system "http.agent" property.
     */
    private static String getUA() {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append("TapMomentAndroid/");
        userAgent.append("1.0.0.a");
        userAgent.append(" ");
        userAgent.append(System.getProperty("http.agent"));
        return userAgent.toString();
    }

    /**
     * The callback is invoked on the UI thread, so onError runs after the background task has
     * ended.
     */
    private static void notifyError(final Callback callback, final NetworkException e) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    private static void notifyResult(final Callback<JSONObject> callback, final JSONObject jsonObject) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(jsonObject);
            }
        });
    }

    public static void post(final String url, final String body, final Callback<JSONObject> callback) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String content = postSyncWithRetry(url, body);
                    JSONObject jsonObject = new JSONObject(content);
                    notifyResult(callback, jsonObject);
                } catch (Exception e) {
                    // Unlike get, the code is set to 0 explicitly; any HTTP status survives only
                    // in the cause.
                    notifyError(callback, new NetworkException(0, e.getMessage(), e));
                }
            }
        });
    }

    public static void postQuiet(final String url, final String body) {
        com.xd.sdk.trafficcontrol.common.Utils.runOnQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    postSyncWithRetry(url, body);
                } catch (Exception e) {
                    // failures are ignored
                }
            }
        });
    }

    /**
     * The body is sent as JSON using the platform default charset from getBytes(). A null body
     * sends nothing after opening the output stream.
     */
    private static String postSync(String url, String body) throws IOException, NetworkException {
        OutputStream outputStream = null;
        try {
            HttpURLConnection connection = createHttpURLConnection(url);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");

            outputStream = connection.getOutputStream();
            if (body != null) {
                outputStream.write(body.getBytes());
                outputStream.flush();
            }

            int code = connection.getResponseCode();
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                String responseString = Streams.read(connection.getErrorStream());
                throw new NetworkException(code, responseString);
            }
            return Streams.read(connection.getInputStream());
        } finally {
            // Runs on success and on every failure, so the output stream is closed before a retry.
            Utils.closeQuietly(outputStream);
        }
    }

    /**
     * Same retry rules as the GET variants; the full body is resent on each attempt.
     */
    private static String postSyncWithRetry(String url, String body) throws IOException, NetworkException, InterruptedException {
        int times = 0;
        while (true) {
            try {
                times++;
                return postSync(url, body);
            } catch (Exception e) {
                if (times == MAX_RETRY_TIMES) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Both methods are called on the UI thread, and exactly one of them per async request.
     */
    public interface Callback<T> {
        public void onSuccess(T result);
        public void onError(NetworkException e);
    }

}
