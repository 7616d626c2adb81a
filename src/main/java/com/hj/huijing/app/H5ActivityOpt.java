/*
 * Shows one web page full-screen in a com.tencent.smtt.sdk WebView with JavaScript and DOM storage
 * on, loading the address given in the "url_key" intent extra. Back presses walk the page history
 * first, and resume and pause are passed on to the view.
 */
package com.hj.huijing.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class H5ActivityOpt extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url_key");
        // With no URL the activity stays open on a blank view; only a warning is logged.
        if (TextUtils.isEmpty(url)) {
            Log.w("H5ActivityOpt", "no url_key");
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Consumes back while the view has history, so the activity closes only from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }
}
