/*
 * Builds tracking points with the category fixed to "tracking"; the WindTracking factory sets
 * event, code, placement id and ad type, and the setters then add the aggregation ids, HTTP code
 * and success flag.
 */
package com.velrilio.sdk.point;

/**
 * The outcome of sending one third-party tracking URL.
 */
public class PointEntityWMTrack extends PointEntity {

    private PointEntityWMTrack(String event) {
        super("tracking", event);
    }

    /**
     * Any null argument leaves its field out of the point.
     */
    public static PointEntityWMTrack WindTracking(String event, String code, String placementId, String adType) {
        PointEntityWMTrack entity = new PointEntityWMTrack(event);
        entity.put("code", code);
        entity.put("placement_id", placementId);
        entity.put("adtype", adType);
        return entity;
    }

    public void setIs_success(String value) {
        put("is_success", value);
    }

    public void setAggr_channel_id(String value) {
        put("aggr_channel_id", value);
    }

    public void setAggr_appid(String value) {
        put("aggr_appid", value);
    }

    public void setAggr_placement_id(String value) {
        put("aggr_placement_id", value);
    }

    /**
     * Overwrites the placement_id the factory set.
     */
    public void setPlacement_id(String value) {
        put("placement_id", value);
    }

    public void setHttp_code(String value) {
        put("http_code", value);
    }
}
