/*
 * Stand-in for the embedded browser SDK's WebViewClient (a renderer that can't
 * be had here). The stand-in WebView forwards the platform WebView's URL
 * loading to it.
 */
package com.tencent.smtt.sdk;

public class WebViewClient {
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
