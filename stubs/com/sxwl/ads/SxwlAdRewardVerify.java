/*
 * Stand-in for the reward record of the Sxwl ad SDK (an ad service that can't
 * be had here): which ad show earned the reward, for whom, and the caller's
 * extra data. A plain bean that the app hands to Gson, which reads its fields.
 */
package com.sxwl.ads;

import java.util.HashMap;
import java.util.Map;

public class SxwlAdRewardVerify {
    private final String uniId;
    private final String placementId;
    private final String userId;
    private final String extraData;
    private final Map<String, String> options;
    private final boolean verified;

    SxwlAdRewardVerify(String uniId, String placementId, String userId, String extraData,
                       Map<String, String> options, boolean verified) {
        this.uniId = uniId;
        this.placementId = placementId;
        this.userId = userId;
        this.extraData = extraData;
        this.options = options != null ? new HashMap<>(options) : new HashMap<String, String>();
        this.verified = verified;
    }
}
