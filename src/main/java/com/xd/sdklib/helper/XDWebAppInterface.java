package com.xd.sdklib.helper;

import android.webkit.JavascriptInterface;

/**
 * The JavaScript object "Android" of XDWebView's pages: the network-failure page asks for a
 * reload.
 */
public class XDWebAppInterface {
    private final XDWebView webView;

    public XDWebAppInterface(XDWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void reload() {
        webView.webviewReload();
    }
}
