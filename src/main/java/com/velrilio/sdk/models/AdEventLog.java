/*
 * Writes each life-cycle event as one debug line through WMLogUtil, so events appear only while
 * logging is enabled.
 */
package com.velrilio.sdk.models;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * The ad life-cycle event log: 400 loaded, 600 and 700 show started, 800 rewarded, 1000 closed.
 */
public class AdEventLog {

    public static void addEvent(int code, WindMillAdRequest request, AdStrategy strategy, String channel) {
        // A null request or strategy leaves its fields empty; channel 16 with placement p1 prints
        // as source=16:p1.
        WMLogUtil.d("ad event " + code + " channel=" + channel
                + " placement=" + (request != null ? request.getPlacementId() : "")
                + " load=" + (request != null ? request.getLoadId() : "")
                + " source=" + (strategy != null ? strategy.getChannelId() + ":" + strategy.getPlacementId() : ""));
    }
}
