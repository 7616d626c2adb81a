package com.velrilio.sdk.custom;

import android.view.View;

import com.velrilio.sdk.base.WMAdConnector;

/**
 * The base of banner adapters. A banner adapter loads a view that the controller hands to the app;
 * it reports the load with callLoadSuccess(View) and then what happens to the view on screen.
 */
public abstract class WMCustomBannerAdapter extends WMAdBaseAdapter {

    private volatile View bannerView;

    @Override
    public View getBannerView() {
        return bannerView;
    }

    /**
     * Reports a loaded banner; the view is what getBannerView hands to the controller.
     */
    protected void callLoadSuccess(View bannerView) {
        // Stored before callLoadSuccess, so the controller's ready callback can already fetch the
        // view.
        this.bannerView = bannerView;
        callLoadSuccess();
    }

    protected void callBannerAdShow() {
        WMAdConnector connector = getAdConnector();
        // getAdConnector is null for a native controller, and the event is then dropped; the same
        // holds below.
        if (connector != null) {
            connector.adapterDidStartPlayingAd(this, getStrategy());
        }
    }

    protected void callBannerAdClick() {
        WMAdConnector connector = getAdConnector();
        if (connector != null) {
            connector.adapterDidAdClick(this, getStrategy());
        }
    }

    protected void callBannerAdClosed() {
        WMAdConnector connector = getAdConnector();
        if (connector != null) {
            connector.adapterDidCloseAd(this, getStrategy());
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after destroyAd, so the network can still reach the view while releasing it.
        bannerView = null;
    }
}
