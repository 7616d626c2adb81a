/*
 * Stand-in for the embedded browser SDK's WebSettings (a renderer that can't be
 * had here). It hands each setting on to the platform android.webkit.WebSettings.
 * The platform has no application cache any more, so that switch and its path
 * have nothing to set.
 */
package com.tencent.smtt.sdk;

public class WebSettings {
    public static final int LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT;

    private final android.webkit.WebSettings settings;

    public WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public String getUserAgentString() {
        return settings.getUserAgentString();
    }

    public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    /**
     * An empty body: the flag is dropped here, where the SDK's WebSettings hands it on to the
     * settings of whichever engine backs the view.
     */
    public void setAppCacheEnabled(boolean enabled) {
    }

    public void setAppCachePath(String path) {
    }

    public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    public void setDatabaseEnabled(boolean enabled) {
        settings.setDatabaseEnabled(enabled);
    }

    public void setDefaultTextEncodingName(String encoding) {
        settings.setDefaultTextEncodingName(encoding);
    }

    public void setDisplayZoomControls(boolean enabled) {
        settings.setDisplayZoomControls(enabled);
    }

    public void setDomStorageEnabled(boolean enabled) {
        settings.setDomStorageEnabled(enabled);
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean enabled) {
        settings.setJavaScriptCanOpenWindowsAutomatically(enabled);
    }

    public void setJavaScriptEnabled(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }

    public void setLoadWithOverviewMode(boolean enabled) {
        settings.setLoadWithOverviewMode(enabled);
    }

    public void setLoadsImagesAutomatically(boolean enabled) {
        settings.setLoadsImagesAutomatically(enabled);
    }

    public void setMediaPlaybackRequiresUserGesture(boolean required) {
        settings.setMediaPlaybackRequiresUserGesture(required);
    }

    public void setMixedContentMode(int mode) {
        settings.setMixedContentMode(mode);
    }

    public void setSupportMultipleWindows(boolean support) {
        settings.setSupportMultipleWindows(support);
    }

    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    public void setTextZoom(int textZoom) {
        settings.setTextZoom(textZoom);
    }

    public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
    }

    public void setUserAgentString(String userAgent) {
        settings.setUserAgentString(userAgent);
    }
}
