package com.xd.ads.common.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs. The request runs on a thread of its own, so callers on the main thread don't
 * block; the callback is called on that thread.
 */
public class HttpUtil {

    /**
     * The body of a 2xx answer goes to onSuccess; any other status gives onFail(status, message),
     * and an IOException onFail(-1, its message).
     */
    public static void getAsync(final String url, final NetUtil.NetCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        callback.onFail(code, connection.getResponseMessage());
                        return;
                    }
                    callback.onSuccess(Streams.read(connection.getInputStream()));
                } catch (IOException e) {
                    callback.onFail(-1, e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "XDAdsHttp").start();
    }
}
