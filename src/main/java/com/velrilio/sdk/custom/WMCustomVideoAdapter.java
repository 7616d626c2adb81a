/*
 * Turns a video adapter's show-time events into calls on its controller's WMAdConnector, each
 * carrying the adapter and its strategy. Every method fetches the connector afresh and does
 * nothing when there is none or it belongs to a native controller.
 */
package com.velrilio.sdk.custom;

import com.velrilio.sdk.base.WMAdConnector;

/**
 * The base of rewarded and interstitial video adapters. Besides the load callbacks of
 * WMAdBaseAdapter, a video adapter reports what happens while its ad is shown.
 */
public abstract class WMCustomVideoAdapter extends WMAdBaseAdapter {

    /**
     * getStrategy is read at call time, so a strategy set by updateAdStrategy is the one reported.
     */
    protected void callVideoAdShow() {
        WMAdConnector connector = getAdConnector();
        if (connector != null) {
            connector.adapterDidStartPlayingAd(this, getStrategy());
        }
    }

    protected void callVideoAdClick() {
        WMAdConnector connector = getAdConnector();
        if (connector != null) {
            connector.adapterDidAdClick(this, getStrategy());
        }
    }

    protected void callVideoAdPlayComplete() {
        WMAdConnector connector = getAdConnector();
        if (connector != null) {
            connector.adapterDidPlayEndAd(this, getStrategy());
        }
    }

    /**
     * The network's verdict passes through unchanged, so a denied reward is reported too.
     */
    protected void callVideoAdReward(boolean isReward) {
        WMAdConnector connector = getAdConnector();
        if (connector != null) {
            connector.adapterDidRewardAd(this, getStrategy(), isReward);
        }
    }

    protected void callVideoAdClosed() {
        WMAdConnector connector = getAdConnector();
        if (connector != null) {
            connector.adapterDidCloseAd(this, getStrategy());
        }
    }
}
