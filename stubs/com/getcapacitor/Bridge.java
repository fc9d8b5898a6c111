package com.getcapacitor;

import android.webkit.WebView;

/** Stand-in for Capacitor's Bridge (served only from Google's Maven): holds the web app's WebView. */
public class Bridge {

    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
