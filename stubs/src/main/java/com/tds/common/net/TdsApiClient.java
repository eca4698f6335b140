// Stand-in for TDS common's net: sends HTTP requests with HttpURLConnection when subscribed.
// Query maps are merged into the URL (after any query it has), a POST body is form-encoded when
// the Content-Type header says so and JSON otherwise, and a reply that is not 2xx fails with
// ServerException (the registered TDSNetInterceptor handlers are told of it too).
package com.tds.common.net;

import com.google.gson.Gson;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.json.TypeRef;
import com.tds.common.reactor.Observable;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class TdsApiClient {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String FORM = "application/x-www-form-urlencoded";

    private final String baseUrl;
    private final TdsHttp.Client client;

    TdsApiClient(String baseUrl, TdsHttp.Client client) {
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.client = client == null ? new TdsHttp.Client.Builder().build() : client;
    }

    public Observable<String> getAsync(String url, Map<String, String> query, Map<String, String> headers) {
        return send("GET", url, query, headers, null);
    }

    public Observable<String> postAsync(String url, Map<String, String> query, Map<String, String> headers,
                                        JSONObject body) {
        return send("POST", url, query, headers, body == null ? new JSONObject() : body);
    }

    public <T> Observable<T> getAsync(final TypeRef<T> type, String url, Map<String, String> query,
                                      Map<String, String> headers) {
        final Observable<String> reply = getAsync(url, query, headers);
        return Observable.create(subscriber -> reply.subscribe(
                body -> {
                    T value = new Gson().fromJson(body, type.getType());
                    subscriber.onNext(value);
                    subscriber.onCompleted();
                },
                subscriber::onError));
    }

    private Observable<String> send(final String method, final String url, final Map<String, String> query,
                                    final Map<String, String> headers, final JSONObject body) {
        return Observable.create(subscriber -> {
            String reply;
            try {
                reply = execute(method, url, query, headers, body);
            } catch (Throwable e) {
                subscriber.onError(e);
                return;
            }
            subscriber.onNext(reply);
            subscriber.onCompleted();
        });
    }

    private String execute(String method, String url, Map<String, String> query, Map<String, String> headers,
                           JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(withQuery(url, query)).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(client.connectTimeoutMillis);
        connection.setReadTimeout(client.readTimeoutMillis);
        String contentType = null;
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() == null || header.getValue() == null) {
                    continue;
                }
                if (CONTENT_TYPE.equalsIgnoreCase(header.getKey())) {
                    contentType = header.getValue();
                }
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        for (TdsHttp.Interceptor interceptor : client.interceptors) {
            interceptor.intercept(connection);
        }
        if (body != null) {
            String text;
            if (contentType != null && contentType.startsWith(FORM)) {
                text = formEncode(body);
            } else {
                text = body.toString();
                if (contentType == null) {
                    connection.setRequestProperty(CONTENT_TYPE, "application/json; charset=utf-8");
                }
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String reply = read(ok ? connection.getInputStream() : connection.getErrorStream(),
                    connection.getContentEncoding());
            if (!ok) {
                String message = connection.getResponseMessage();
                TDSNetInterceptor.dispatchError(status, message, reply);
                throw new ServerException(status, message, reply);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private String withQuery(String url, Map<String, String> query) throws IOException {
        String full = url.startsWith("http://") || url.startsWith("https://") ? url : baseUrl + url;
        if (query == null || query.isEmpty()) {
            return full;
        }
        StringBuilder sb = new StringBuilder(full);
        char separator = full.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            separator = '&';
        }
        return sb.toString();
    }

    private static String formEncode(JSONObject body) throws IOException {
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(body.opt(key)), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in, String encoding) throws IOException {
        if (in == null) {
            return "";
        }
        if ("gzip".equalsIgnoreCase(encoding)) {
            in = new GZIPInputStream(in);
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class Builder {
        private String baseUrl;
        private TdsHttp.Client client;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder tdsClient(TdsHttp.Client client) {
            this.client = client;
            return this;
        }

        public TdsApiClient build() {
            return new TdsApiClient(baseUrl, client);
        }
    }
}
