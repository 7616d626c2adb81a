/*
 * Stand-in for the interstitial-ad request of the Sxwl ad SDK (an ad service
 * that can't be had here): the placement, the user and extra options.
 */
package com.sxwl.ads.req;

import java.util.Map;

public class SxwlInterstitialRequest {
    private final String placementId;
    private final String userId;
    private final Map<String, String> options;

    public SxwlInterstitialRequest(String placementId, String userId, Map<String, String> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public String getPlacementId() {
        return placementId;
    }
}
