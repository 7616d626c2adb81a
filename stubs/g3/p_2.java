/*
 * Stand-in for the embedded browser SDK's WebSettings (an obfuscated class of the
 * browser SDK the app was built with, which can't be had here). It hands each
 * setting on to the platform android.webkit.WebSettings. The platform has no
 * application cache any more, so that switch and its path have nothing to set.
 */
package g3;

import android.webkit.WebSettings;

public class p_2 {
    private final WebSettings settings;

    public p_2(WebSettings settings) {
        this.settings = settings;
    }

    /**
     * getUserAgentString
     */
    public String a() {
        return settings.getUserAgentString();
    }

    /**
     * setAllowFileAccess
     */
    public void b(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    /**
     * setAppCacheEnabled
     */
    public void c(boolean enabled) {
    }

    /**
     * setAppCachePath
     */
    public void d(String path) {
    }

    /**
     * setBuiltInZoomControls
     */
    public void e(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    /**
     * setCacheMode
     */
    public void f(int mode) {
        settings.setCacheMode(mode);
    }

    /**
     * setDatabaseEnabled
     */
    public void g(boolean enabled) {
        settings.setDatabaseEnabled(enabled);
    }

    /**
     * setDefaultTextEncodingName
     */
    public void h(String encoding) {
        settings.setDefaultTextEncodingName(encoding);
    }

    /**
     * setDisplayZoomControls
     */
    public void i(boolean enabled) {
        settings.setDisplayZoomControls(enabled);
    }

    /**
     * setDomStorageEnabled
     */
    public void j(boolean enabled) {
        settings.setDomStorageEnabled(enabled);
    }

    /**
     * setJavaScriptCanOpenWindowsAutomatically
     */
    public void k(boolean enabled) {
        settings.setJavaScriptCanOpenWindowsAutomatically(enabled);
    }

    /**
     * setJavaScriptEnabled
     */
    public void l(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }

    /**
     * setLoadWithOverviewMode
     */
    public void m(boolean enabled) {
        settings.setLoadWithOverviewMode(enabled);
    }

    /**
     * setLoadsImagesAutomatically
     */
    public void n(boolean enabled) {
        settings.setLoadsImagesAutomatically(enabled);
    }

    /**
     * setMediaPlaybackRequiresUserGesture
     */
    public void o(boolean required) {
        settings.setMediaPlaybackRequiresUserGesture(required);
    }

    /**
     * setMixedContentMode
     */
    public void p(int mode) {
        settings.setMixedContentMode(mode);
    }

    /**
     * setSupportMultipleWindows
     */
    public void q(boolean support) {
        settings.setSupportMultipleWindows(support);
    }

    /**
     * setSupportZoom
     */
    public void r(boolean support) {
        settings.setSupportZoom(support);
    }

    /**
     * setTextZoom
     */
    public void s(int textZoom) {
        settings.setTextZoom(textZoom);
    }

    /**
     * setUseWideViewPort
     */
    public void t(boolean use) {
        settings.setUseWideViewPort(use);
    }

    /**
     * setUserAgentString
     */
    public void u(String userAgent) {
        settings.setUserAgentString(userAgent);
    }
}
