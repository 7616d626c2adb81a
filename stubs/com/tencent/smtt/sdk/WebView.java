/*
 * Stand-in for the embedded browser SDK's WebView (a renderer that can't be had
 * here). A FrameLayout holding the platform android.webkit.WebView, which does
 * the work; the SDK-style clients get the platform's URL-loading and chrome
 * events.
 * The one-letter members are the obfuscated names the app calls.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.widget.FrameLayout;

import g3.o_2;
import g3.p_2;

public class WebView extends FrameLayout {
    private final android.webkit.WebView platformView;
    private final p_2 settings;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        platformView = new android.webkit.WebView(context);
        addView(platformView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        settings = new p_2(platformView.getSettings());
    }

    public void loadUrl(String url) {
        platformView.loadUrl(url);
    }

    public void evaluateJavascript(String script, final o_2<String> resultCallback) {
        ValueCallback<String> callback = null;
        if (resultCallback != null) {
            callback = new ValueCallback<String>() {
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

    /**
     * clearHistory
     */
    public void x() {
        platformView.clearHistory();
    }

    /**
     * clearFormData
     */
    public void w() {
        platformView.clearFormData();
    }

    /**
     * clearSslPreferences
     */
    public void z() {
        platformView.clearSslPreferences();
    }

    /**
     * clearMatches
     */
    public void y() {
        platformView.clearMatches();
    }

    /**
     * onResume
     */
    public void R() {
        platformView.onResume();
    }

    /**
     * onPause
     */
    public void Q() {
        platformView.onPause();
    }

    public p_2 getSettings() {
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
        platformView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                client.onProgressChanged(WebView.this, newProgress);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView view,
                                             final ValueCallback<Uri[]> filePathCallback,
                                             final FileChooserParams fileChooserParams) {
                o_2<Uri[]> callback = new o_2<Uri[]>() {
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
