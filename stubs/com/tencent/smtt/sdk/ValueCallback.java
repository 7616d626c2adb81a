/*
 * Stand-in for the embedded browser SDK's ValueCallback (a renderer that can't
 * be had here). It mirrors android.webkit.ValueCallback so that the stand-in
 * WebView can hand results on.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
