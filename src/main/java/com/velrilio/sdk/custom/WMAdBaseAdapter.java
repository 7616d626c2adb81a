package com.velrilio.sdk.custom;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of every ad network adapter. Controllers create adapters by reflection from the class
 * named in the strategy, so a concrete adapter needs a public no-argument constructor and must
 * extend one of the format classes (such as WMCustomVideoAdapter or WMCustomNativeAdapter), never
 * this class directly.
 * <p>
 * A network implements initNetwork, loadAd, showAd and destroyAd, and reports back with the
 * call* methods: callLoadSuccess or callLoadFail, callLoadBiddingSuccess (client bidding price,
 * after the load success), callPlayFail, and the format class's show-time callbacks. The
 * SDK-side methods (initializeSdk, loadInnerAd, showInnerAd and the state queries) keep the load
 * state the controllers read.
 */
public abstract class WMAdBaseAdapter {
    /** Set by the controller when a ready channel-16 load is reused instead of loaded again. */
    public boolean isGdtLoadSuc;

    /**
     * Shared by every adapter of the channel. Without a proxy, each initializeSdk runs the network
     * init, and a load never fails for a failed init.
     */
    private WMCustomAdapterProxy proxy;
    private WMAdBaseConnector connector;
    /**
     * Volatile because initializeSdk may run on a worker thread while loads and callbacks run on
     * the main thread.
     */
    private volatile AdStrategy strategy;
    private volatile boolean loadSuccess;
    /**
     * Wall-clock milliseconds of the last load success; 0 before any.
     */
    private volatile long adapterReadyTime;
    protected final Map<String, Object> extraOption = new HashMap<>();
    protected final Map<String, Object> rewardExtraOption = new HashMap<>();

    /**
     * Starts the network SDK with the strategy's app id. It returns true when the network can load.
     * It runs once per channel unless the init is reset; it may run on a worker thread.
     */
    protected abstract boolean initNetwork(Context context, AdStrategy strategy);

    /**
     * Starts loading the strategy's ad on the main thread. The outcome is reported with
     * callLoadSuccess or callLoadFail; a bidding load reports its price with
     * callLoadBiddingSuccess after its load success. The activity may be null.
     */
    protected abstract void loadAd(Activity activity, WindMillAdRequest request, AdStrategy strategy, boolean isBidding);

    /**
     * Shows the loaded ad and reports the show-time events through the format class's methods.
     */
    protected abstract void showAd(Activity activity, AdStrategy strategy);

    /**
     * Releases the network's ad objects.
     */
    protected abstract void destroyAd();

    /**
     * Must be called before initializeSdk and loads; without a connector every call* result is
     * dropped.
     */
    public void initWithAdConnector(WMCustomAdapterProxy proxy, WMAdBaseConnector connector) {
        this.proxy = proxy;
        this.connector = connector;
    }

    protected WMAdBaseConnector getConnector() {
        return connector;
    }

    /**
     * The connector of a banner or video controller; null for a native one.
     */
    protected WMAdConnector getAdConnector() {
        return connector instanceof WMAdConnector ? (WMAdConnector) connector : null;
    }

    /**
     * Initialises the network unless its channel is already initialised; the listener is told
     * only when an init succeeds.
     */
    public void initializeSdk(Context context, AdStrategy strategy, WMCustomAdapterProxy.InitListener listener) {
        // Set before the early return, so getChannelId and the callbacks have a strategy even when
        // the init is skipped.
        this.strategy = strategy;
        WMCustomAdapterProxy proxy = this.proxy;
        // The channel is already initialised, so the listener is not called again.
        if (proxy != null && proxy.getInitStatus() == WMCustomAdapterProxy.INIT_SUCCESS) {
            return;
        }
        if (proxy != null) {
            // Lets isInitializing report true to every adapter of the channel while the network
            // init runs.
            proxy.setInitStatus(WMCustomAdapterProxy.INIT_RUNNING, strategy.getAppId());
        }
        boolean success;
        // A throwing init counts as failed, so the proxy never stays at INIT_RUNNING.
        try {
            success = initNetwork(context, strategy);
        } catch (Throwable e) {
            WMLogUtil.e("initNetwork " + strategy.getName() + " failed: " + e);
            success = false;
        }
        if (proxy != null) {
            proxy.setInitStatus(success ? WMCustomAdapterProxy.INIT_SUCCESS : WMCustomAdapterProxy.INIT_FAIL, strategy.getAppId());
        }
        // A failed init is not reported here; the next load fails at once on INIT_FAIL.
        if (success && listener != null) {
            listener.onInit();
        }
    }

    /**
     * False without a proxy.
     */
    public boolean isInitializing() {
        return proxy != null && proxy.getInitStatus() == WMCustomAdapterProxy.INIT_RUNNING;
    }

    public boolean isSupportRepeatInit(int channelId) {
        return false;
    }

    /**
     * The SDK version this adapter was written for; checked against
     * AdapterResolver.getAdapterVersion(channelId).
     */
    public int getAdapterVersion() {
        return 1;
    }

    /**
     * The custom-adapter API version this adapter was written for; checked against
     * AdapterResolver.getCustomAdapterVersion().
     */
    public int getBaseOnToBidCustomVersion() {
        return 1;
    }

    public String getChannelSdkVersion() {
        return "";
    }

    /**
     * Returns the network's bid token for server-to-server bidding, or null when it has none.
     */
    public Map<String, String> loadBidding(Activity activity, WindMillAdRequest request, AdStrategy strategy) {
        return null;
    }

    public void loadInnerAd(Activity activity, ViewGroup container, WindMillAdRequest request, AdStrategy strategy, boolean isBidding) {
        this.strategy = strategy;
        // Cleared first, so a success from an earlier load cannot make isReady true while this one
        // runs.
        loadSuccess = false;
        // Only INIT_FAIL stops the load; INIT_NONE and INIT_RUNNING still call the network.
        if (proxy != null && proxy.getInitStatus() == WMCustomAdapterProxy.INIT_FAIL) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_INIT_EXCEPTION.getErrorCode(), strategy.getName() + " init failed"));
            return;
        }
        try {
            loadAd(activity, request, strategy, isBidding);
        } catch (Throwable e) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), String.valueOf(e.getMessage())));
        }
    }

    public void showInnerAd(Activity activity, ViewGroup container, AdStrategy strategy) {
        this.strategy = strategy;
        // Cleared before showing, so a shown ad is never reported ready again and must be loaded
        // anew.
        loadSuccess = false;
        try {
            showAd(activity, strategy);
        } catch (Throwable e) {
            callPlayFail(new WMAdapterError(WindMillError.ERROR_AD_PLAY.getErrorCode(), String.valueOf(e.getMessage())));
        }
    }

    /**
     * True while a loaded ad has not been shown yet.
     */
    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public boolean isReady() {
        return isReady(strategy);
    }

    public boolean isReady(AdStrategy strategy) {
        // A null strategy counts as not expired, so readiness then rests on loadSuccess alone.
        return loadSuccess && (strategy == null || !strategy.isExpired());
    }

    public boolean isSucWithoutLoad() {
        // Returns the flag the controller set, not any load state of this adapter.
        return isGdtLoadSuc;
    }

    public long getAdapterReadyTime() {
        return adapterReadyTime;
    }

    public int getChannelId() {
        AdStrategy strategy = this.strategy;
        // 0 until init, load, show or updateAdStrategy has set a strategy.
        return strategy != null ? strategy.getChannelId() : 0;
    }

    public Object getChannelObject() {
        return null;
    }

    /**
     * The network's own ids for the current ad; "request_id" is read by the controllers.
     */
    public Map<String, Object> getExtraOption() {
        return extraOption;
    }

    /**
     * The network's reward ids for the current ad; "trans_id" is read by the controllers.
     */
    public Map<String, Object> getRewardExtraOption() {
        return rewardExtraOption;
    }

    public List<WMNativeAdData> getNativeAdDataList() {
        return null;
    }

    /**
     * The loaded banner's view; null for other formats and before a banner loaded.
     */
    public View getBannerView() {
        return null;
    }

    /**
     * The eCPM the network reports for the ad it shows, or null when it reports none.
     */
    public String getGroEcpm() {
        return null;
    }

    /**
     * Points the adapter's callbacks at the strategy the controller now serves with this adapter.
     */
    public void updateAdStrategy(AdStrategy strategy) {
        // A null strategy is ignored, so callbacks keep the last one.
        if (strategy != null) {
            this.strategy = strategy;
        }
    }

    /**
     * Tells the network whether its bid won, with the price to charge or to report as the winner.
     */
    public void notifyAdapterBiddingResult(boolean isWin, String price, Map<String, Object> info) {
        WMLogUtil.d("notifyAdapterBiddingResult " + getChannelId() + " win=" + isWin + " price=" + price);
    }

    /**
     * Tells channel 16 that its offer went unused (no buyer).
     */
    public void gdtNoadNotify(String noticeId, HashMap<String, Object> info) {
        WMLogUtil.d("gdtNoadNotify " + getChannelId() + " " + noticeId);
    }

    /**
     * Lets the network rewrite its server-to-server win or lose URL; it is returned unchanged here.
     */
    public String getS2sResultUrl(boolean isWin, String url, HashMap<String, Object> params) {
        return url;
    }

    public void destroy() {
        // Cleared before destroyAd, so the adapter is not ready even if destroyAd throws.
        loadSuccess = false;
        try {
            destroyAd();
        } catch (Throwable e) {
            WMLogUtil.e("destroyAd failed: " + e);
        }
    }

    protected AdStrategy getStrategy() {
        return strategy;
    }

    /**
     * Reports the network's bid price for the strategy being loaded.
     */
    protected void callLoadBiddingSuccess(String price) {
        // Reports the strategy current when the callback runs, which updateAdStrategy may have
        // changed since the load began.
        WMAdBaseConnector connector = this.connector;
        if (connector != null) {
            connector.adapterDidLoadBiddingPriceSuccess(this, strategy, price);
        }
    }

    /**
     * Reports a loaded ad: the controller is told it is ready and loaded.
     */
    protected void callLoadSuccess() {
        // Set before the controller is told, so isReady is already true inside its callbacks.
        loadSuccess = true;
        adapterReadyTime = System.currentTimeMillis();
        WMAdBaseConnector connector = this.connector;
        // A null connector, or one of neither kind, gets no callback, though the success is still
        // recorded.
        if (connector instanceof WMAdConnector) {
            ((WMAdConnector) connector).adapterDidLoadAdReady(this, strategy);
            ((WMAdConnector) connector).adapterDidLoadAdSuccessAd(this, strategy);
        } else if (connector instanceof WMAdNativeConnector) {
            // A native controller also gets the ad data list.
            List<WMNativeAdData> list = getNativeAdDataList();
            ((WMAdNativeConnector) connector).adapterDidLoadNativeAdReady(this, strategy, list);
            ((WMAdNativeConnector) connector).adapterDidLoadNativeAdSuccessAd(this, strategy, list);
        }
    }

    protected void callLoadFail(WMAdapterError error) {
        loadSuccess = false;
        WMAdBaseConnector connector = this.connector;
        if (connector != null) {
            connector.adapterDidFailToLoadAd(this, strategy, error);
        }
    }

    protected void callPlayFail(WMAdapterError error) {
        // Leaves loadSuccess as it is; showInnerAd has already cleared it.
        WMAdBaseConnector connector = this.connector;
        if (connector != null) {
            connector.adapterDidFailToPlayingAd(this, strategy, error);
        }
    }
}
