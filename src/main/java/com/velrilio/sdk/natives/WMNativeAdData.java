package com.velrilio.sdk.natives;

/**
 * One native ad as a network adapter delivers it.
 */
public abstract class WMNativeAdData {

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
     * 1 or 2 image, 3 group image, 4 video; anything else is another material.
     */
    public abstract int getAdPatternType();

    /**
     * The advertised app, or null when the ad is not an app download.
     */
    public abstract AppInfo getAppInfo();
}
