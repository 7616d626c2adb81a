/*
 * Stand-in for the embedded browser SDK's WebViewClient (a renderer that can't
 * be had here). The stand-in WebView forwards the platform WebView's page events
 * to it.
 */
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

public class WebViewClient {
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }
}
