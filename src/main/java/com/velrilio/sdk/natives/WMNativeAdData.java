package com.velrilio.sdk.natives;

/**
 * One native ad as a network adapter delivers it: the texts and image the app renders, plus the
 * times the controller stamps on it when it hands the list out.
 */
public abstract class WMNativeAdData {

    /**
     * volatile so a time stamped on one thread is seen on another without locking. Both stay 0
     * until set.
     */
    private volatile long expiredTime;
    private volatile long readyTime;

    /**
     * Holds a name only, fixed at construction.
     */
    public static class AppInfo {
        private final String appName;

        public AppInfo(String appName) {
            this.appName = appName;
        }

        public String getAppName() {
            return appName;
        }
    }

    public abstract String getTitle();

    public abstract String getDesc();

    /**
     * The ad's main image, or null when it has none.
     */
    public abstract String getImageUrl();

    /**
     * 1 or 2 image, 3 group image, 4 video; anything else is another material.
     */
    public abstract int getAdPatternType();

    /**
     * The advertised app, or null when the ad is not an app download.
     */
    public abstract AppInfo getAppInfo();

    /**
     * How long, in ms from the ready time, the ad may be shown; 0 means no limit.
     */
    public long getExpired_time() {
        return expiredTime;
    }

    public void setExpired_time(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * When the ad was handed out as ready (System.currentTimeMillis()); 0 before that.
     */
    public long getReadyTime() {
        return readyTime;
    }

    public void setReadyTime(long readyTime) {
        this.readyTime = readyTime;
    }
}
