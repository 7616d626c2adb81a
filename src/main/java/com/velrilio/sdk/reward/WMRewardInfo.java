/*
 * Carries the reward handed to the app: the flag and the three ids are fixed at construction, and
 * only the custom data can change afterwards.
 */
package com.velrilio.sdk.reward;

import java.util.Map;

/**
 * The reward handed to the app when a rewarded video rewards its user.
 */
public class WMRewardInfo {
    private final boolean reward;
    private final String loadId;
    private final String transId;
    private final String userId;
    /**
     * Null until setCustomData is called; the map is stored and returned by reference, so changes
     * to it by either side are shared.
     */
    private Map<String, Object> customData;

    public WMRewardInfo(boolean reward, String loadId, String transId, String userId) {
        this.reward = reward;
        this.loadId = loadId;
        this.transId = transId;
        this.userId = userId;
    }

    public boolean isReward() {
        return reward;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getTransId() {
        return transId;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }
}
