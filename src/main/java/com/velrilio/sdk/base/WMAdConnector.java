/*
 * Extends the base connector with the load and show events of non-native formats.
 * WMCustomVideoAdapter and WMCustomBannerAdapter reach it through getAdConnector, which yields
 * null for a native controller, and then they drop the call.
 */
package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * The callbacks of a full-screen or banner adapter to its controller.
 */
public interface WMAdConnector extends WMAdBaseConnector {
    /**
     * callLoadSuccess calls this first, then adapterDidLoadAdSuccessAd.
     */
    void adapterDidLoadAdReady(WMAdBaseAdapter adapter, AdStrategy strategy);

    void adapterDidLoadAdSuccessAd(WMAdBaseAdapter adapter, AdStrategy strategy);

    void adapterDidStartPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy);

    void adapterDidPlayEndAd(WMAdBaseAdapter adapter, AdStrategy strategy);

    void adapterDidRewardAd(WMAdBaseAdapter adapter, AdStrategy strategy, boolean isReward);

    void adapterDidAdClick(WMAdBaseAdapter adapter, AdStrategy strategy);

    void adapterDidAdClickDownload(WMAdBaseAdapter adapter, AdStrategy strategy);

    void adapterDidCloseAd(WMAdBaseAdapter adapter, AdStrategy strategy);

    void adapterDidSkipAd(WMAdBaseAdapter adapter, AdStrategy strategy);
}
