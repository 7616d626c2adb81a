/*
 * Stand-in for the interstitial-ad listener of the Sxwl ad SDK (an ad service
 * that can't be had here).
 */
package com.sxwl.ads.listener;

import com.sxwl.ads.bean.SxwlError;

public interface SxwlSdkInterstitialListener {
    void onLoadSuccess(String uniId);

    void onLoadError(SxwlError error, String placementId);

    void onPlayStart();

    void onPlayEnd();

    void onClosed();

    void onClicked();

    void onPlayError(SxwlError error, String placementId);
}
