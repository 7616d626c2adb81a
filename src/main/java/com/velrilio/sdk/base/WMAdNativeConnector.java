package com.velrilio.sdk.base;

import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.List;

/**
 * The callbacks of a native adapter to its controller. The offer id names the one ad of the list
 * the event is about: the String.valueOf of that WMNativeAdData's hashCode.
 */
public interface WMAdNativeConnector extends WMAdBaseConnector {
    /**
     * Both load callbacks get the same list from getNativeAdDataList, which may be null or empty.
     */
    void adapterDidLoadNativeAdReady(WMAdBaseAdapter adapter, AdStrategy strategy, List<WMNativeAdData> nativeAdDataList);

    void adapterDidLoadNativeAdSuccessAd(WMAdBaseAdapter adapter, AdStrategy strategy, List<WMNativeAdData> nativeAdDataList);

    /**
     * offerId is the empty string when the adapter reported a null ad.
     */
    void adapterDidStartPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy, String offerId);

    void adapterDidAdClick(WMAdBaseAdapter adapter, AdStrategy strategy, String offerId);

    void adapterDidShowLangPageAd(WMAdBaseAdapter adapter, AdStrategy strategy, String offerId);
}
