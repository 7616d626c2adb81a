/*
 * Stand-in for the reward record of the Sxwl ad SDK (an ad service that can't
 * be had here): which ad show earned the reward, for whom, and the caller's
 * extra data. A plain bean, serialisable by Gson (fields) and by getter-based
 * serialisers alike.
 */
package com.sxwl.ads;

import java.util.HashMap;
import java.util.Map;

public class SxwlAdRewardVerify {
    private String uniId;
    private String placementId;
    private String userId;
    private String extraData;
    private Map<String, String> options;
    private boolean verified;

    public SxwlAdRewardVerify() {
    }

    public SxwlAdRewardVerify(String uniId, String placementId, String userId, String extraData,
                              Map<String, String> options, boolean verified) {
        this.uniId = uniId;
        this.placementId = placementId;
        this.userId = userId;
        this.extraData = extraData;
        this.options = options != null ? new HashMap<>(options) : new HashMap<String, String>();
        this.verified = verified;
    }

    public String getUniId() {
        return uniId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtraData() {
        return extraData;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public boolean isVerified() {
        return verified;
    }
}
