/*
 * Stand-in for the splash-ad request of the Sxwl ad SDK (an ad service that
 * can't be had here): the placement, the user and extra options.
 */
package com.sxwl.ads.req;

import java.util.Map;

public class SxwlSplashRequest extends SxwlAdRequest {
    private boolean disableAutoHideAd;

    public SxwlSplashRequest(String placementId, String userId, Map<String, String> options) {
        super(placementId, userId, options);
    }

    public void setDisableAutoHideAd(boolean disableAutoHideAd) {
        this.disableAutoHideAd = disableAutoHideAd;
    }

    public boolean isDisableAutoHideAd() {
        return disableAutoHideAd;
    }
}
