package com.velrilio.sdk;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.models.AdInfo;

/**
 * Told by the controller how each ad source of a load fares.
 */
public interface WMAdSourceStatusListener {
    /**
     * Bidding and loading of each ad source are reported separately. Each failure carries the
     * adapter's error.
     */
    void onAdSourceBiddingStart(AdInfo adInfo);

    void onAdSourceBiddingFailed(AdInfo adInfo, WMAdapterError error);

    void onAdSourceLoadStart(AdInfo adInfo);

    void onAdSourceLoadFailed(AdInfo adInfo, WMAdapterError error);

    void onAdSourceLoadSuccess(AdInfo adInfo);
}
