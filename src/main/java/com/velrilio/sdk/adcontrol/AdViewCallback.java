package com.velrilio.sdk.adcontrol;

/**
 * Lets the app keep its activity from a channel's adapter; it is held weakly.
 */
public interface AdViewCallback {
    /**
     * True when the channel's adapter should get no activity (it loads without one).
     */
    boolean shouldHideActivity(int channelId);
}
