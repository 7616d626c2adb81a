package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.strategy.AdStrategy;

/**
 * What every controller takes from its adapters, whatever the ad format.
 */
public interface WMAdBaseConnector {
    /**
     * Sent by callLoadFail with the adapter's strategy at the time of the call.
     */
    void adapterDidFailToLoadAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error);

    void adapterDidFailToPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error);

    /**
     * The price arrives as a string; for a bidding load it follows that load's success callbacks.
     */
    void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, AdStrategy strategy, String price);
}
