package com.taptap.forum.forum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A WebView that carries a JavaScript bridge between the page and named Java handlers, kept apart
 * from the WebViewClient and WebChromeClient so that it works whichever clients are set.
 * <p>
 * Page to Java: {@code WebViewJavascriptBridge.callHandler(name, data, callbackId)}, data being a
 * JSON object (handed on as a JSONObject) or any other text (handed on as a String); the handler
 * runs on the UI thread and its answer comes back as
 * {@code WebViewJavascriptBridgeCallback.onResult(callbackId, data)}, an object of the page.
 * Java to page: {@link #callHandler(String, Object)} runs
 * {@code WebViewJavascriptBridgeCallback.onMessage(name, data)}.
 */
public class JavaScriptBridgeWebView extends WebView {

    public static final String BRIDGE_NAME = "WebViewJavascriptBridge";
    private static final String PAGE_CALLBACK = "window.WebViewJavascriptBridgeCallback";

    private final Map<String, WebViewJavascriptBridgeHandler> handlers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void registerHandler(String name, WebViewJavascriptBridgeHandler handler) {
        handlers.put(name, handler);
    }

    public Iterable<String> getRegisteredHandlerNameList() {
        return handlers.keySet();
    }

    public void callHandler(String name) {
        callHandler(name, null);
    }

    public void callHandler(String name, Object data) {
        evaluateJavascript(PAGE_CALLBACK + " && " + PAGE_CALLBACK + ".onMessage("
                + JSONObject.quote(name) + ", " + toJs(data) + ")", null);
    }

    private static String toJs(Object data) {
        return data == null ? "null" : data instanceof JSONObject ? data.toString() : JSONObject.quote(data.toString());
    }

    private static Object parse(String data) {
        if (data != null && data.trim().startsWith("{")) {
            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                // not JSON: handed on as text
            }
        }
        return data;
    }

    /**
     * The object the page sees as window.WebViewJavascriptBridge; WebView calls it off the UI
     * thread.
     */
    public class Bridge {

        @JavascriptInterface
        public void callHandler(final String name, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebViewJavascriptBridgeHandler handler = handlers.get(name);
                    if (handler == null) {
                        return;
                    }
                    handler.handler(parse(data), new WebViewJavascriptBridgeResponseCallback() {
                        @Override
                        public void onResult(Object result) {
                            evaluateJavascript(PAGE_CALLBACK + " && " + PAGE_CALLBACK + ".onResult("
                                    + JSONObject.quote(callbackId) + ", " + toJs(result) + ")", null);
                        }
                    });
                }
            });
        }
    }

    public interface WebViewJavascriptBridgeHandler {
        void handler(Object message, WebViewJavascriptBridgeResponseCallback responseCallback);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object data);
    }
}
