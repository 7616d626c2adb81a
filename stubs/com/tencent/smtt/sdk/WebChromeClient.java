/*
 * Stand-in for the embedded browser SDK's WebChromeClient (a renderer that can't
 * be had here). The stand-in WebView forwards the platform WebView's progress and
 * file-chooser events to it.
 */
package com.tencent.smtt.sdk;

import android.net.Uri;

public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return false;
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
    }

    public abstract static class FileChooserParams {
        public abstract String[] getAcceptTypes();
    }
}
