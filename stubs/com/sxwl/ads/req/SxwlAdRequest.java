/*
 * Part of the stand-in for the Sxwl ad SDK (an ad service that can't be had
 * here): what every ad request holds, the placement, the user and extra options.
 */
package com.sxwl.ads.req;

import java.util.Map;

abstract class SxwlAdRequest {
    private final String placementId;
    private final String userId;
    private final Map<String, String> options;

    SxwlAdRequest(String placementId, String userId, Map<String, String> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
