package com.velrilio.sdk.utils;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.StrategyManager;

/**
 * Builds and commits the points of the ad flow. Each point gets the common fields of the request,
 * the ad source and the strategy manager; the caller's callback then adds its own fields before
 * the point is committed.
 */
public class PointReporter {

    /**
     * The entity arrives as Object; the callback casts it to add its own fields.
     */
    public interface PointExtraCallback {
        void onAddExtra(Object entity);
    }

    /**
     * Short form with no category, ad source, group or error.
     */
    public static void report(String event, WindMillAdRequest request, PointExtraCallback callback) {
        report(event, "", request, null, null, 0, "", "", callback);
    }

    public static void report(String event, WindMillAdRequest request, AdStrategy strategy, StrategyManager group,
                              PointExtraCallback callback) {
        report(event, "", request, strategy, group, 0, "", "", callback);
    }

    /**
     * Reports an event; for the "error" event the category names the step (load, ready, play) and
     * the error code and messages are recorded. The strategy and the group may be null.
     */
    public static void report(String event, String category, WindMillAdRequest request, AdStrategy strategy,
                              StrategyManager group, int errorCode, String externalErrorCode, String message,
                              PointExtraCallback callback) {
        try {
            PointEntityWind point = new PointEntityWind("ad_flow", event);
            // An empty category is stored as null rather than "".
            point.put("sub_category", category == null || category.isEmpty() ? null : category);
            point.put("app_id", WindMillAd.mAppId);
            if (request != null) {
                point.put("placement_id", request.getPlacementId());
                point.put("adtype", String.valueOf(request.getAdType()));
                point.put("user_id", request.getUserId());
                // Without a request the point has no placement, user or load id.
                point.setLoad_id(request.getLoadId());
            }
            if (strategy != null) {
                point.put("channel_id", String.valueOf(strategy.getChannelId()));
                point.put("channel_name", strategy.getName());
                point.put("aggr_appid", strategy.getAppId());
                point.put("aggr_placement_id", strategy.getPlacementId());
                point.put("bid_type", String.valueOf(strategy.getBidType()));
                point.setEcpm(strategy.getEcpm());
                point.setGroup_id(strategy.getGroupId());
                point.setRule_id(strategy.getRuleId());
            }
            if (group != null) {
                point.setStrategy_stage(String.valueOf(group.getStage()));
                // timeout_reuse is written only for a reused group; otherwise the field is absent
                // rather than "0".
                if (group.isReused()) {
                    point.put("timeout_reuse", "1");
                }
            }
            // Error fields are written only for a nonzero code. An errorCode of 0 therefore means
            // no error, and any message passed with it is dropped.
            if (errorCode != 0) {
                point.put("error_code", String.valueOf(errorCode));
                point.put("error_message", message);
                point.put("external_error_code", externalErrorCode);
            }
            // A failing callback is logged, and the point is still committed with the common
            // fields.
            if (callback != null) {
                try {
                    callback.onAddExtra(point);
                } catch (Exception e) {
                    WMLogUtil.e("point " + event + " extra failed: " + e);
                }
            }
            point.commit();
        } catch (Exception e) {
            WMLogUtil.e("point " + event + " failed: " + e);
        }
    }
}
