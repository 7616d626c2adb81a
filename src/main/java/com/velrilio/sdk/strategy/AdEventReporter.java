/*
 * A process-wide singleton holds one global custom info map and one map per placement id; report()
 * only writes a log line and keeps no state.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.base.WMLogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the app's custom info sent with the strategy request point, and records the ready and
 * start events of ad sources.
 */
public class AdEventReporter {
    public static final int TYPE_READY = 0;
    public static final int TYPE_START = 1;

    private static final AdEventReporter INSTANCE = new AdEventReporter();

    /**
     * Volatile so a map set on one thread is seen by others; the map is stored as given, not
     * copied.
     */
    private volatile Map<String, Object> customInfo;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why the setter ignores a null
     * placement id and turns null info into a removal.
     */
    private final Map<String, Map<String, Object>> positionCustomInfo = new ConcurrentHashMap<>();

    public static AdEventReporter getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(Map<String, Object> customInfo) {
        this.customInfo = customInfo;
    }

    public Map<String, Object> getPositionCustomInfo(String placementId) {
        // The null check matters because ConcurrentHashMap.get(null) throws.
        return placementId != null ? positionCustomInfo.get(placementId) : null;
    }

    public void setPositionCustomInfo(String placementId, Map<String, Object> info) {
        if (placementId == null) {
            return;
        }
        if (info == null) {
            positionCustomInfo.remove(placementId);
        } else {
            positionCustomInfo.put(placementId, info);
        }
    }

    /**
     * Records an event (TYPE_READY or TYPE_START) of an ad source of the placement.
     */
    public void report(int type, String placementId, AdStrategy strategy, String platformRequestId) {
        // Any type other than TYPE_START logs as ready; a null strategy leaves the source part
        // empty.
        WMLogUtil.i("ad source " + (type == TYPE_START ? "start" : "ready") + " placement=" + placementId
                + " source=" + (strategy != null ? strategy.getName() + ":" + strategy.getPlacementId() + " ecpm=" + strategy.getEcpm() : "")
                + " request_id=" + platformRequestId);
    }
}
