package com.velrilio.sdk.custom;

import com.velrilio.sdk.base.WMAdConnector;

/**
 * The base of rewarded and interstitial video adapters. Besides the load callbacks of
 * WMAdBaseAdapter, a video adapter reports what happens while its ad is shown.
 */
public abstract class WMCustomVideoAdapter extends WMAdBaseAdapter {

    private WMAdConnector videoConnector() {
        return getConnector() instanceof WMAdConnector ? (WMAdConnector) getConnector() : null;
    }

    protected void callVideoAdShow() {
        WMAdConnector connector = videoConnector();
        if (connector != null) {
            connector.adapterDidStartPlayingAd(this, getStrategy());
        }
    }

    protected void callVideoAdClick() {
        WMAdConnector connector = videoConnector();
        if (connector != null) {
            connector.adapterDidAdClick(this, getStrategy());
        }
    }

    protected void callVideoAdClickDownload() {
        WMAdConnector connector = videoConnector();
        if (connector != null) {
            connector.adapterDidAdClickDownload(this, getStrategy());
        }
    }

    protected void callVideoAdPlayComplete() {
        WMAdConnector connector = videoConnector();
        if (connector != null) {
            connector.adapterDidPlayEndAd(this, getStrategy());
        }
    }

    protected void callVideoAdReward(boolean isReward) {
        WMAdConnector connector = videoConnector();
        if (connector != null) {
            connector.adapterDidRewardAd(this, getStrategy(), isReward);
        }
    }

    protected void callVideoAdSkipped() {
        WMAdConnector connector = videoConnector();
        if (connector != null) {
            connector.adapterDidSkipAd(this, getStrategy());
        }
    }

    protected void callVideoAdClosed() {
        WMAdConnector connector = videoConnector();
        if (connector != null) {
            connector.adapterDidCloseAd(this, getStrategy());
        }
    }
}
