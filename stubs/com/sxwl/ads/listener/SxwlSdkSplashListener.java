/*
 * Stand-in for the splash-ad listener of the Sxwl ad SDK (an ad service that
 * can't be had here).
 */
package com.sxwl.ads.listener;

import com.sxwl.ads.bean.SxwlError;

public interface SxwlSdkSplashListener {
    void onLoadSuccess(String uniId);

    void onLoadError(SxwlError error, String placementId);

    void onShow();

    void onShowError(SxwlError error, String placementId);

    void onClicked();

    void onClosed();
}
