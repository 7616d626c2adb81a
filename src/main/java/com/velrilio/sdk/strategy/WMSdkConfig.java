package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.utils.url.UrlUtil;

/**
 * The SDK-wide settings: where the strategy and point servers are, and the load timing rules.
 */
public class WMSdkConfig {
    /**
     * Sent as sdkVersion by getServerQueryString.
     */
    public static final String SDK_VERSION = "4.6.81";

    private static final WMSdkConfig INSTANCE = new WMSdkConfig();

    /**
     * The fields are volatile, so a value set on one thread is seen by loads on other threads
     * without locking.
     */
    private volatile String strategyUrl = "";
    private volatile String pointUrl = "";
    /**
     * 0 means no least wait between a counter reset and a new load.
     */
    private volatile long loadPeriodTime = 0;
    /**
     * 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
     */
    private volatile long readyExpired = 30 * 60 * 1000;
    /**
     * 30 seconds, 30,000 ms.
     */
    private volatile int defaultTotalTimeout = 30 * 1000;

    public static WMSdkConfig sharedInstance() {
        return INSTANCE;
    }

    /**
     * The SDK's identification appended to server-side show and reward URLs.
     */
    public static String getServerQueryString() {
        // Only the app id is encoded, and a null app id becomes an empty value.
        return "appId=" + UrlUtil.encode(WindMillAd.mAppId) + "&sdkVersion=" + SDK_VERSION + "&platform=android";
    }

    /**
     * The URL the placement strategies are fetched from; empty until the app sets it.
     */
    public String getStrategyUrl() {
        return strategyUrl;
    }

    public void setStrategyUrl(String strategyUrl) {
        // Null is stored as "", so the getter never returns null.
        this.strategyUrl = strategyUrl != null ? strategyUrl : "";
    }

    /**
     * The URL tracking points are posted to; empty means points are only logged.
     */
    public String getPointUrl() {
        return pointUrl;
    }

    public void setPointUrl(String pointUrl) {
        this.pointUrl = pointUrl != null ? pointUrl : "";
    }

    /**
     * The least time in ms between the last filter-counter reset and a new load of a placement.
     */
    public long getLoadPeriodTime() {
        return loadPeriodTime;
    }

    public void setLoadPeriodTime(long loadPeriodTime) {
        this.loadPeriodTime = loadPeriodTime;
    }

    /**
     * How long in ms a ready video may be announced again without loading.
     */
    public long getReadyExpired() {
        return readyExpired;
    }

    public void setReadyExpired(long readyExpired) {
        this.readyExpired = readyExpired;
    }

    /**
     * The total load timeout in ms used until a placement's strategy gives its own.
     */
    public int getDefaultTotalTimeout() {
        return defaultTotalTimeout;
    }

    public void setDefaultTotalTimeout(int defaultTotalTimeout) {
        this.defaultTotalTimeout = defaultTotalTimeout;
    }
}
