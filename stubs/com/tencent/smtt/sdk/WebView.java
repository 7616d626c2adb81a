/*
 * Stand-in for the embedded browser SDK's WebView (a renderer that can't be had
 * here). A FrameLayout holding the platform android.webkit.WebView, which does
 * the work; the SDK-style clients get the platform's URL-loading and chrome
 * events.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {
    private final android.webkit.WebView platformView;
    private final WebSettings settings;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        platformView = new android.webkit.WebView(context);
        addView(platformView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        settings = new WebSettings(platformView.getSettings());
    }

    public void loadUrl(String url) {
        platformView.loadUrl(url);
    }

    public void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
        android.webkit.ValueCallback<String> callback = null;
        if (resultCallback != null) {
            callback = new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    resultCallback.onReceiveValue(value);
                }
            };
        }
        platformView.evaluateJavascript(script, callback);
    }

    public void clearCache(boolean includeDiskFiles) {
        platformView.clearCache(includeDiskFiles);
    }

    public void clearHistory() {
        platformView.clearHistory();
    }

    public void clearFormData() {
        platformView.clearFormData();
    }

    public void clearSslPreferences() {
        platformView.clearSslPreferences();
    }

    public void clearMatches() {
        platformView.clearMatches();
    }

    public void onResume() {
        platformView.onResume();
    }

    public void onPause() {
        platformView.onPause();
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        platformView.addJavascriptInterface(object, name);
    }

    public boolean canGoBack() {
        return platformView.canGoBack();
    }

    public void goBack() {
        platformView.goBack();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        platformView.setBackgroundColor(color);
    }

    public void setWebViewClient(final WebViewClient client) {
        if (client == null) {
            platformView.setWebViewClient(null);
            return;
        }
        // Only URL-loading decisions reach the client; page start, finish and error events of the
        // platform view go to no method here, unlike the SDK's WebView, which hands them to its
        // WebViewClient.
        platformView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
                return client.shouldOverrideUrlLoading(WebView.this, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        if (client == null) {
            platformView.setWebChromeClient(null);
            return;
        }
        // Only progress and file-chooser events are forwarded; titles, console messages,
        // JavaScript dialogs and the other chrome events keep the platform's default handling.
        platformView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                client.onProgressChanged(WebView.this, newProgress);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView view,
                                             final android.webkit.ValueCallback<Uri[]> filePathCallback,
                                             final FileChooserParams fileChooserParams) {
                ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        filePathCallback.onReceiveValue(value);
                    }
                };
                WebChromeClient.FileChooserParams params = null;
                if (fileChooserParams != null) {
                    params = new WebChromeClient.FileChooserParams() {
                        @Override
                        public String[] getAcceptTypes() {
                            return fileChooserParams.getAcceptTypes();
                        }
                    };
                }
                return client.onShowFileChooser(WebView.this, callback, params);
            }
        });
    }
}
