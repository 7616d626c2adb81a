package com.velrilio.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad request of the calling app: placement, ad type, user and options. The controller stamps
 * each load with a new load id.
 */
public class WindMillAdRequest {
    /** Set by the strategy manager once a result of this load has gone out to the caller. */
    public boolean isLoadToOut;
    /** The load id of the previous load made with this controller. */
    public String orginLoadId;

    private final String placementId;
    private final int adType;
    private final String userId;
    private final Map<String, Object> options;
    /**
     * Defaults to one ad per load.
     */
    private int adCount = 1;
    private String loadId;
    private boolean refreshRequest;
    private String checkedLoadId;

    /**
     * @param adType 1 rewarded video, 4 interstitial, 5 native
     */
    public WindMillAdRequest(int adType, String placementId, String userId, Map<String, Object> options) {
        this.adType = adType;
        this.placementId = placementId;
        this.userId = userId;
        // A null options map becomes an empty one, so getOptions never returns null.
        this.options = options != null ? options : new HashMap<String, Object>();
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdType() {
        return adType;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public boolean isRefreshRequest() {
        return refreshRequest;
    }

    public void setRefreshRequest(boolean refreshRequest) {
        this.refreshRequest = refreshRequest;
    }

    /**
     * Marks the given load as checked by the server-side show and reward verification. It returns
     * true the first time a load id is checked.
     */
    public boolean ischeckCheat(String loadId) {
        // Only the last checked id is remembered: checking A, then B, then A again returns true
        // each time. Null always gives false.
        if (loadId == null || loadId.equals(checkedLoadId)) {
            return false;
        }
        checkedLoadId = loadId;
        return true;
    }
}
