/*
 * Stand-in for the rewarded-video request of the Sxwl ad SDK (an ad service
 * that can't be had here): the placement, the user and extra options.
 */
package com.sxwl.ads.req;

import java.util.Map;

public class SxwlRewardRequest extends SxwlAdRequest {
    public SxwlRewardRequest(String placementId, String userId, Map<String, String> options) {
        super(placementId, userId, options);
    }
}
