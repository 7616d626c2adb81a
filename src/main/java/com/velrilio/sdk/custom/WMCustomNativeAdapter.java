package com.velrilio.sdk.custom;

import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.natives.WMNativeAdData;

import java.util.List;

/**
 * The base of native ad adapters: a loaded native adapter hands out its ad data list. It reports
 * the load with callLoadSuccess(List) and then, for one ad of the list, its show, click and
 * landing page.
 */
public abstract class WMCustomNativeAdapter extends WMAdBaseAdapter {

    /**
     * Neither a failed load nor destroy clears it; only the next successful load replaces it.
     */
    private volatile List<WMNativeAdData> nativeAdDataList;

    private WMAdNativeConnector nativeConnector() {
        // Null when the controller is not a native one, so show-time events are dropped.
        return getConnector() instanceof WMAdNativeConnector ? (WMAdNativeConnector) getConnector() : null;
    }

    /**
     * The ads of the last successful load.
     */
    @Override
    public List<WMNativeAdData> getNativeAdDataList() {
        return nativeAdDataList;
    }

    /**
     * Reports a load that gave these ads; an empty list is failed by the controller.
     */
    protected void callLoadSuccess(List<WMNativeAdData> nativeAdDataList) {
        // Stored before callLoadSuccess, which hands the list to the controller through
        // getNativeAdDataList.
        this.nativeAdDataList = nativeAdDataList;
        callLoadSuccess();
    }

    protected void callNativeAdShow(WMNativeAdData adData) {
        WMAdNativeConnector connector = nativeConnector();
        if (connector != null) {
            connector.adapterDidStartPlayingAd(this, getStrategy(), offerId(adData));
        }
    }

    protected void callNativeAdClick(WMNativeAdData adData) {
        WMAdNativeConnector connector = nativeConnector();
        if (connector != null) {
            connector.adapterDidAdClick(this, getStrategy(), offerId(adData));
        }
    }

    protected void callNativeAdShowLandingPage(WMNativeAdData adData) {
        WMAdNativeConnector connector = nativeConnector();
        if (connector != null) {
            connector.adapterDidShowLangPageAd(this, getStrategy(), offerId(adData));
        }
    }

    private static String offerId(WMNativeAdData adData) {
        // An ad whose hashCode is 12345 gets the offer id "12345"; a null ad gets "".
        return adData != null ? String.valueOf(adData.hashCode()) : "";
    }
}
