/*
 * Drives one banner placement through a load cycle. loadAd filters the request, resetAndLoad
 * clears the per-load maps, and internalLoadAd hands the request to a StrategyManager whose
 * callbacks start channel adapters for bidding, preloading or waterfall loading. Adapter results
 * come back through the WMAdConnector methods. While biddingDisabled is false they go to the
 * bidding or preload listener; once the strategy step has finished they go to the waterfall
 * bookkeeping in waterfallList, strategyMap and adapterErrors. All timing runs through loadHandler
 * messages: load timeouts, one channel timer per strategy, and a repeating auto-refresh. The first
 * usable adapter moves adStatus from loading to ready, and its banner view is posted to
 * BannerAdListener tagged with its strategy.
 */
package com.velrilio.sdk.adcontrol;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.models.AdStatus;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdEventReporter;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.BidWaterfall;
import com.velrilio.sdk.strategy.FrequencyManager;
import com.velrilio.sdk.strategy.PreloadController;
import com.velrilio.sdk.strategy.StrategyManager;
import com.velrilio.sdk.utils.AdapterPool;
import com.velrilio.sdk.utils.AdapterResolver;
import com.velrilio.sdk.utils.PointReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class BannerAdController extends BaseAdController implements WMAdConnector {

    /**
     * Static, so one pool reference is shared by every instance. runOnExecutor builds a new pool
     * when the reference is null, has been cleared, or the pool is shut down.
     */
    private static WeakReference<ExecutorService> executorRef;
    private final int refreshDelayMs = 3000;
    /**
     * Channel timeout that loadAdapter falls back to when a strategy reports a load timeout of 0.
     */
    private long loadTimeoutMs = 15000;
    /**
     * Each internalLoadAd replaces this with a new random UUID. It is stamped on the request, on
     * each started strategy and on reported points, so every event of one load cycle shares it.
     */
    private String loadId = "";
    private BannerAdListener adListener;
    /**
     * Set by the StrategyManager callback when a bidding round starts. It is cleared when the
     * strategy step succeeds or fails, so bid results arriving after that are no longer forwarded.
     */
    private StrategyManager.BiddingListener biddingListener;
    /**
     * Receives preload outcomes while biddingDisabled is false. internalLoadAd clears it at the
     * start of each cycle.
     */
    private PreloadController.PreloadListener readyListener;
    /**
     * Set when the refresh timer fires but the visibility listener refuses a refresh. The next
     * onVisibilityChanged with a visible view then runs the deferred refresh.
     */
    private boolean refreshOnVisible = false;
    /**
     * Auto-refresh period in milliseconds. -1 means off, and resetState and isSupportPreload both
     * treat any value not above zero as disabled.
     */
    private long refreshIntervalMs = -1;
    private String logTag;
    private String placementId;
    /**
     * Built on the looper returned by WindMillAd.sharedAds(), so every timeout, channel timer and
     * refresh message is handled on that looper's thread, not the caller's.
     */
    private Handler loadHandler;

    /**
     * Sets up empty per-load collections, the listeners and the message handler. If building the
     * handler throws, loadHandler stays null, and notifyLoadError then posts nothing.
     */
    public BannerAdController(Activity activity, WindMillAdRequest request, BannerAdListener listener, VisibilityListener visibilityListener) {
        this.logTag = "----WMBannerAdController";
        this.waterfallList = new ArrayList<>();
        strategyMap = new HashMap<>();
        adapterErrors = new HashMap<>();
        setActivity(activity);
        this.adListener = listener;
        this.visibilityListener = visibilityListener;
        this.request = request;
        placementId = request.getPlacementId();
        try {
            loadHandler = new Handler(WindMillAd.sharedAds().getTobidHandlerLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // 1000/1001: total load timeout, 1003/1004: stage timeouts, 2000: channel load timeout, 3000: auto refresh
                    switch (msg.what) {
                        case 1000:
                        case 1001:
                            WMLogUtil.e("----loadAd---动态总超时---超时阶段：" + timeoutStage + "  thread:：" + Thread.currentThread() + " loadId：" + loadId);
                            // The stage is captured before resetTimeout so that the failure report
                            // still names the stage that expired.
                            String oldTimeoutStage = timeoutStage;
                            resetTimeout(loadHandler);
                            // Only a load still in progress is concluded here. If an adapter
                            // already made the placement ready, a late total timeout changes
                            // nothing.
                            if (adStatus == AdStatus.AdStatusLoading) {
                                WMLogUtil.e("------------loadAd-----总超时------------" + loadId);
                                handleStrategyResult(strategyGroup);
                                // At the deadline the best reusable strategy gets one last chance.
                                // A client-bid strategy is loaded now when its bid load type is 1,
                                // or delivered if its type is 0 and it already loaded. Other
                                // strategies are delivered only if their preload or adapter has
                                // already succeeded.
                                AdStrategy strategy = selectReusableStrategy();
                                if (strategy != null) {
                                    strategy.setTimeoutState(1);
                                    if (strategy.getBidType() == AdStrategy.BID_TYPE_CLIENT) {
                                        if (strategy.getBidLoadType() == 1) {
                                            // initAndLoadAdapter returns true only when it
                                            // delivered an already-loaded bidding adapter. A load
                                            // merely started here still falls through to the
                                            // timeout failure below.
                                            if (initAndLoadAdapter(strategy)) {
                                                return;
                                            }
                                        } else if (strategy.getBidLoadType() == 0 && strategy.isLoadSuccess()) {
                                            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
                                            return;
                                        }
                                    } else {
                                        if (strategy.isPreload()) {
                                            if (strategy.isLoadSuccess()) {
                                                strategy.setPreloading(false);
                                                adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
                                                return;
                                            }
                                        } else {
                                            WMAdBaseAdapter baseAdAdapter = getAdapter(strategy);
                                            if (baseAdAdapter != null && baseAdAdapter.isLoadSuccess()) {
                                                onAdapterReady(baseAdAdapter, strategy);
                                                return;
                                            }
                                        }
                                    }
                                }
                                // 没有可用的广告，逻辑失败
                                if (strategyGroup != null) {
                                    // Reaching this point means no strategy could be delivered.
                                    // The strategy group is stopped, timeout losses are reported,
                                    // and the load fails with a timeout error.
                                    strategyGroup.finishLoading();
                                }
                                reportTimeoutLoss(request, waterfallList, loadId);
                                resetLoadState();
                                reportLoadFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, null, oldTimeoutStage);
                            }
                            break;
                        case 1003:
                            startFirstStageTimeout(loadHandler, msg.arg1);
                            break;
                        case 1004:
                            startSecondStageTimeout(loadHandler, msg.arg1);
                            break;
                        case 2000:
                            try {
                                // The strategy travels in msg.obj. loadAdapter keeps at most one
                                // 2000 message per strategy, so removing by strategy cancels only
                                // that channel's timer.
                                if (msg.obj instanceof AdStrategy) {
                                    AdStrategy strategy = (AdStrategy) msg.obj;
                                    WMAdapterError error = new WMAdapterError(WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                    // A null adapter is passed. adapterDidFailToLoadAd does not
                                    // send a source-level failure for this channel-timeout code,
                                    // but it still records the error for the waterfall.
                                    adapterDidFailToLoadAd(null, strategy, error);
                                }
                            } catch (Throwable e) {
                                WMLogUtil.e("loadAd strategy name" + e.getMessage());
                            }
                            break;
                        case 3000:
                            WMLogUtil.d("------------mRefreshTask------------" + System.currentTimeMillis());
                            // A due refresh runs only when the visibility listener allows it;
                            // otherwise it waits for the view to become visible. No new timer is
                            // armed meanwhile, because rescheduling happens inside resetState.
                            if (visibilityListener != null && visibilityListener.isCanRefresh()) {
                                resetState();
                            } else {
                                refreshOnVisible = true;
                            }
                            break;
                    }
                }
            };
        } catch (Exception e) {

        }
    }

    /**
     * Posts the error to the main thread. Refresh requests get onAdAutoRefreshFail instead of
     * onAdLoadError. The loaded flag lets onAdLoadError fire at most once per load, and other
     * errors also clear the timeouts. Nothing is posted when loadHandler is null, and nothing is
     * called when adListener is null.
     */
    private void notifyLoadError(final WindMillError error) {
        if (loadHandler != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        if (request != null && request.isRefreshRequest()) {
                            adListener.onAdAutoRefreshFail(error, placementId);
                            return;
                        }
                        if (!loaded) {
                            loaded = true;
                            adListener.onAdLoadError(error, placementId);
                        }
                        // The already-loading and interval rejections put loaded back to false,
                        // and they skip the timeout reset. For example, a second loadAd rejected
                        // while one is running reports its error, yet the running load can still
                        // report its own outcome.
                        if (error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode()
                                || (error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode())) {
                            loaded = false;
                        } else {
                            resetTimeout(loadHandler);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the failure point with the current waterfall and load id before telling the app. An
     * exception in either step is only printed.
     */
    private void reportLoadFailure(WindMillError error, AdStrategy strategy, String currTimeoutStage) {
        try {
            reportCallbackError(strategy, strategyGroup == null ? null : strategyGroup.getWaterfall(), loadId, request, error, currTimeoutStage);
            notifyLoadError(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the 'load' point for one strategy with the current load id. execution_scene is '1'
     * while bidding still runs and '0' after it, and waterfall load settings are added when known.
     * Privacy options mark a minor or an unpersonalized user with '1'.
     */
    private void reportLoadEvent(AdStrategy strategy) {
        PointReporter.report("load", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object extras) {
                if (extras instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) extras;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setIs_out_sdk("1");
                    if (biddingDisabled) {
                        pointEntityWind.setExecution_scene("0");
                    } else {
                        pointEntityWind.setExecution_scene("1");
                    }
                    if (bidWaterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(bidWaterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                    }

                    HashMap<String, String> privacyOptions = new HashMap<>();
                    privacyOptions.put("is_minor", PrivacyConfig.getInstance().isAdult() ? "0" : "1");
                    privacyOptions.put("is_unpersonalized", PrivacyConfig.getInstance().isPersonalized() ? "0" : "1");
                    String activeId = ActiveIdProvider.getInstance().getActiveId();
                    privacyOptions.put("active_id", activeId);
                    pointEntityWind.setOptions(privacyOptions);
                }
            }
        });
    }

    /**
     * Reports ready only when adStatus is ready and a strategy passes every check. Strategies are
     * tried in waterfall order: the strategy must be stored in strategyMap, must not be expired,
     * and its adapter must report ready. The first match sets hasWin. Any exception yields false.
     */
    public boolean isReady2() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            for (AdStrategy strategy : waterfallList) {
                if (strategyMap.containsValue(strategy) && !strategy.isExpired()) {
                    WMAdBaseAdapter baseAdAdapter = getAdapter(strategy);
                    if (baseAdAdapter != null && baseAdAdapter.isReady(strategy)) {
                        WMLogUtil.i(WMLogUtil.TAG, "isReady true " + strategy.getName() + " load Id " + loadId);
                        hasWin = true;
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Used for preloaded or reused strategies whose load already ran. A stored success or failure
     * is replayed through the usual adapter callbacks; a strategy still loading is only logged,
     * and its own callback will arrive later.
     */
    private void checkLoadStatus(AdStrategy strategy) {
        if (strategy.isLoadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isLoadFailed()) {
            WMAdapterError error = strategy.getLoadError();
            if (error == null) {
                // A failed strategy without a stored error gets a generic adapter-load error, so
                // the failure path always has a code.
                error = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
        } else if (strategy.isLoadFailed() == false) {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + strategy.getName());
        }
    }


    /**
     * Builds the bidding parameters for one strategy by creating its channel adapter and asking it
     * for a token map. Returns null when no adapter class resolves, when the adapter cannot be
     * created, or when anything throws. A null token map from the adapter is also reported to the
     * source status listener as a bidding failure.
     */
    public Map<String, String> loadBidToken(AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + strategy.getName());
            String adapterClass = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClass)) {
                return null;
            }
            WMAdBaseAdapter baseAdAdapter = initializeChannelAdapter(request, strategy, adapterClass, this);
            if (baseAdAdapter != null) {
                // The current load id goes on both the request and the strategy so that source
                // callbacks and later points carry it.
                request.setLoadId(loadId);
                strategy.setSourceLoadStarted(true);
                strategy.setLoadId(loadId);
                WMAdSourceStatusListener statusListener = getSourceStatusListener();
                AdInfo adInfo = new AdInfo(strategy);
                adInfo.fillData(request);
                if (statusListener != null) {
                    statusListener.onAdSourceBiddingStart(adInfo);
                }
                Map<String, String> tokenMap = baseAdAdapter.loadBidding(getTopActivity(strategy.getChannelId()), request, strategy);
                if (tokenMap == null && statusListener != null) {
                    statusListener.onAdSourceBiddingFailed(adInfo, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "adapterLoadBidToken is null"));
                }
                return tokenMap;
            }
        } catch (java.lang.Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onStrategyResult(int what, AdStrategy strategy) {
        if (what == 1) {
            loadBiddingPrice(strategy, false);
        } else if (what == 2) {
            loadBiddingPrice(strategy, true);
        } else if (what == 3) {
            initAndLoadAdapter(strategy);
        }
    }

    /**
     * Entry point for both app loads and auto refreshes. hasWin and loaded are cleared before the
     * filter result is acted on, so a rejection can reach the listener. Only a request that passes
     * every filter resets state and starts a new cycle.
     */
    public void loadAd(final WindMillAdRequest request) {
        WMLogUtil.i(logTag + "------loadAd");
        hasWin = false;
        FilterResult result = this.checkRequestFilter(request.isRefreshRequest(), request);
        loaded = false;
        request.isLoadToOut = false;
        switch (result) {
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                // Separates an SDK with no app id from one that has an id but still fails the init
                // filter, so each gets its own error.
                if (TextUtils.isEmpty(WindMillAd.mAppId)) {
                    notifyLoadError(WindMillError.ERROR_NOT_INIT);
                } else {
                    notifyLoadError(WindMillError.ERROR_INIT_EXCEPTION);
                }
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                notifyLoadError(WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                notifyLoadError(WindMillError.ERROR_GDPR_DENIED);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                notifyLoadError(WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                notifyLoadError(WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
                break;
            case WindFilterKeepGoing:
                WMLogUtil.i(logTag + "------WindFilterKeepGoing");
                resetAndLoad(request);
                break;
        }
    }

    /**
     * Starts a new cycle: a fresh load id, bidding re-enabled, and the preload listener and ready
     * flag cleared. The StrategyManager and its callbacks are created on the first call and reused
     * by every later load of this controller.
     */
    private void internalLoadAd(WindMillAdRequest request) {
        loadId = UUID.randomUUID().toString();
        this.request = request;
        request.setLoadId(loadId); // regen loadId
        biddingDisabled = false;
        readyListener = null;
        callbackReady = false;

        WMLogUtil.i("internalLoadAd loadStrategies loadId " + loadId);
        if (strategyGroup == null) {
            strategyGroup = new StrategyManager(this, new StrategyManager.StrategyCallback() {

                @Override
                public void adapterLoadPassFilter(AdStrategy strategy) {
                    WMLogUtil.i(logTag + "----adapterLoadPassFilter--" + strategy.getName() + strategy.isPreload());
                    // A preloaded strategy already ran during bidding, so its stored result is
                    // replayed. Any other strategy is started now, on the executor when its
                    // channel still needs initialization.
                    if (strategy.isPreload()) {
                        checkLoadStatus(strategy);
                    } else {
                        if (isNeedInitChannel(strategy)) {
                            runOnExecutor(3, strategy);
                        } else {
                            initAndLoadAdapter(strategy);
                        }
                    }
                }

                @Override
                public void adapterLoadPassFilterBackup(AdStrategy strategy) {
                    WMLogUtil.i(logTag + "-----adapterLoadPassFilterBackup--" + strategy.getName() + "");
                    // Unlike the primary path, backup strategies also replay a stored result when
                    // they were reused, not only when preloaded.
                    if (strategy.isReuse() || strategy.isPreload()) {
                        checkLoadStatus(strategy);
                    } else {
                        if (isNeedInitChannel(strategy)) {
                            runOnExecutor(3, strategy);
                        } else {
                            initAndLoadAdapter(strategy);
                        }
                    }
                }

                @Override
                public Map<String, String> adapterLoadBiddingParameter(AdStrategy strategy) {
                    WMLogUtil.i(logTag + "----adapterLoadBiddingParameter--");
                    return loadBidToken(strategy);
                }

                @Override
                public void adapterPreloadAd(AdStrategy strategy, PreloadController.PreloadListener readyListener) {
                    // Kept so that preload outcomes reported later through
                    // adapterDidLoadAdSuccessAd and adapterDidFailToLoadAd reach this round's
                    // listener.
                    BannerAdController.this.readyListener = readyListener;
                    WMLogUtil.i(logTag + "---adapterPreloadAd: " + isNeedInitChannel(strategy) + " " + strategy.getName());
                    if (isNeedInitChannel(strategy)) {
                        runOnExecutor(1, strategy);
                    } else {
                        loadBiddingPrice(strategy, false);
                    }
                }

                @Override
                public void adapterLoadBiddingPrice(AdStrategy strategy, StrategyManager.BiddingListener biddingListener) {
                    WMLogUtil.i(logTag + "----adapterLoadBiddingPrice--");
                    BannerAdController.this.biddingListener = biddingListener;
                    if (isNeedInitChannel(strategy)) {
                        runOnExecutor(2, strategy);
                    } else {
                        loadBiddingPrice(strategy, true);
                    }
                }

                @Override
                public void onStrategyFail(WindMillError error, String logMsg, List<AdStrategy> list) {
                    // Ends the bidding phase. From now on, adapter results go through the
                    // waterfall bookkeeping rather than to the listeners.
                    biddingDisabled = true;
                    if (null != biddingListener) {
                        biddingListener = null;
                    }
                    // When callbackReady is set, the strategy failure is dropped, and neither the
                    // load state nor the app is touched.
                    if (callbackReady) {
                        return;
                    }

                    resetLoadState();
                    classifyStrategies(list, request);
                    reportLoadFailure(error, null, null);
                }

                @Override
                public void onStrategySuccess(List<AdStrategy> list, BidWaterfall bidWaterfall) {
                    WMLogUtil.i(logTag + "----onStrategySuccess--");
                    biddingDisabled = true;
                    if (null != biddingListener) {
                        biddingListener = null;
                    }
                    // The chosen waterfall becomes the current stage list. Later adapter results
                    // for strategies outside it are ignored.
                    waterfallList = list;
                    BannerAdController.this.bidWaterfall = bidWaterfall;
                    // Refresh period from the strategy result. A negative value turns refresh off
                    // and cancels any pending timer. Unit 0 with a value above 5, or unit 1 with a
                    // value above 5000, is stored as is; anything else becomes 5000. For example,
                    // unit 1 with 30000 stores 30000, while unit 1 with 3000 stores 5000.
                    if (bidWaterfall.refreshInterval < 0) {
                        refreshIntervalMs = -1;
                        loadHandler.removeMessages(3000);
                    } else if ((bidWaterfall.refreshIntervalUnit == 0 && bidWaterfall.refreshInterval > 5)
                            || (bidWaterfall.refreshIntervalUnit == 1 && bidWaterfall.refreshInterval > 5 * 1000)) {
                        // A running timer is moved only when an earlier period existed and has
                        // changed. On the first load refreshIntervalMs is still -1, so
                        // onAdapterReady arms the timer after the first success instead.
                        if (refreshIntervalMs != -1 && refreshIntervalMs != bidWaterfall.refreshInterval) {
                            loadHandler.removeMessages(3000);
                            loadHandler.sendEmptyMessageDelayed(3000, bidWaterfall.refreshInterval);
                        }
                        refreshIntervalMs = bidWaterfall.refreshInterval;
                    } else {
                        refreshIntervalMs = 5 * 1000;
                    }
                }

                @Override
                public void adapterLoadNoPassFilter(AdStrategy strategy, WindMillError error) {
                    WMLogUtil.i(logTag + "----adapterLoadNoPassFilter--");
                    // A strategy rejected by the filters is treated as a load failure that has no
                    // adapter.
                    adapterDidFailToLoadAd(null, strategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }
            });
        }
        strategyGroup.loadStrategies(request, this, loadHandler);
    }

    /**
     * Feeds an error raised on the strategy side into the same failure path that an adapter result
     * takes.
     */
    @Override
    public void onLoadError(AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
    }

    /**
     * Passes stage to runInThreadPool along with the strategy and the current request; the stage
     * values match the cases in onStrategyResult. Exceptions while creating the pool or submitting
     * work are swallowed.
     */
    private void runOnExecutor(int stage, AdStrategy strategy) {
        try {
            if (executorRef == null || executorRef.get() == null || executorRef.get().isShutdown()) {
                executorRef = new WeakReference<>(createThreadPool("tobid_banner"));
            }
            runInThreadPool(executorRef.get(), stage, strategy, request);
        } catch (Exception ex) {

        }
    }

    /**
     * Sends an early failure to the bidding listener for bids and to the preload listener
     * otherwise. With no listener set, the failure is dropped.
     */
    private void notifyStrategyFailure(boolean isBidding, AdStrategy strategy, WMAdapterError error) {
        if (isBidding) {
            if (biddingListener != null) {
                biddingListener.onBiddingFailed(strategy, error);
            }
        } else {
            if (readyListener != null) {
                readyListener.onPreloadFail(strategy, error, "ready");
            }
        }
    }

    /**
     * load_id comes from the strategy when it carries one. Errors therefore keep the id of the
     * cycle in which their strategy was started, even if a newer load has begun.
     */
    private void reportErrorEvent(final AdStrategy strategy, String errorType, int errorCode, String externalErrorCode, String externalErrorMsg) {
        PointReporter.report("error", errorType, request, strategy, strategyGroup, errorCode, externalErrorCode, externalErrorMsg, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object extras) {
                if (extras instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) extras;
                    if (biddingDisabled) {
                        pointEntityWind.setExecution_scene("0");
                    } else {
                        pointEntityWind.setExecution_scene("1");
                    }
                    if (strategy != null && !TextUtils.isEmpty(strategy.getLoadId())) {
                        pointEntityWind.setLoad_id(strategy.getLoadId());
                    } else {
                        pointEntityWind.setLoad_id(loadId);
                    }
                }
            }
        });
    }

    /**
     * Starts a channel load during the bidding phase, either as a bid (isBidding true) or as a
     * preload. A failure to resolve or create the adapter, and any exception, goes to
     * notifyStrategyFailure rather than to the waterfall failure path, because the strategy step
     * is still running.
     */
    public void loadBiddingPrice(final AdStrategy strategy, final boolean isBidding) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + ":" + isBidding);
            String adapterClass = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClass)) {
                notifyStrategyFailure(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }
            final WMAdBaseAdapter baseAdAdapter = initializeChannelAdapter(request, strategy, adapterClass, this);
            if (baseAdAdapter != null) {
                reportLoadEvent(strategy);
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);
                strategy.setSourceLoadStarted(true);
                // The strategy key recorded here lets loadAdapter avoid reporting the bidding
                // start again.
                loadedKeys.add(strategy.getStrategyKey());// 记录加载了
                WMAdSourceStatusListener statusListener = getSourceStatusListener();
                if (statusListener != null) {
                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(request);
                    // Bidding-start is sent only for bids; load-start is sent in both cases.
                    if (isBidding) { //是竞价请求
                        statusListener.onAdSourceBiddingStart(adInfo);
                    }
                    statusListener.onAdSourceLoadStart(adInfo);
                }

                // Adapters of channels accepted by isSupportedChannel are started through
                // postToMain; all others start on the current thread.
                if (isSupportedChannel(strategy)) {
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            baseAdAdapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, request, strategy, isBidding);
                            onAdapterLoadStarted(strategy, baseAdAdapter);
                        }
                    });
                } else {
                    baseAdAdapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, request, strategy, isBidding);
                    onAdapterLoadStarted(strategy, baseAdAdapter);
                }
            } else {
                notifyStrategyFailure(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            notifyStrategyFailure(isBidding, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Arms the channel timer before starting the load. Removing earlier 2000 messages for the same
     * strategy first keeps one timer per strategy. The delay is the strategy's own timeout, or
     * loadTimeoutMs when that is 0; for example, 0 gives 15000 ms.
     */
    private void loadAdapter(AdStrategy strategy, WMAdBaseAdapter baseAdAdapter) {
        loadHandler.removeMessages(2000, strategy);
        Message message = Message.obtain(loadHandler, 2000, strategy);
        if (strategy.getLoadTimeout() != 0) {
            loadHandler.sendMessageDelayed(message, strategy.getLoadTimeout());
        } else {
            loadHandler.sendMessageDelayed(message, loadTimeoutMs);
        }
        strategy.setSourceLoadStarted(true);
        WMAdSourceStatusListener statusListener = getSourceStatusListener();
        if (statusListener != null) {
            AdInfo adInfo = new AdInfo(strategy);
            adInfo.fillData(request);
            // A bidding strategy whose key was recorded by loadBiddingPrice has already had its
            // start callbacks, so they are not sent a second time.
            if (strategy.isBidding()) {
                if (!loadedKeys.contains(strategy.getStrategyKey())) {
                    statusListener.onAdSourceBiddingStart(adInfo);
                    statusListener.onAdSourceLoadStart(adInfo);
                }
            } else {
                statusListener.onAdSourceLoadStart(adInfo);
            }
        }
        // Registers the adapter in the shared pool; destroy and onAdapterReady remove it again
        // when they discard it.
        AdapterPool.getInstance().add(baseAdAdapter);
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Waterfall loads always pass false for isBidding, even when the strategy itself
                // is a bidding one.
                baseAdAdapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, request, strategy, false);
            }
        });
    }

    /**
     * Starts a waterfall load for one strategy. Returns true only when a bidding strategy's
     * adapter had already loaded and its success was just delivered. Every other outcome returns
     * false, including a load that was started; failures are routed to adapterDidFailToLoadAd.
     */
    public boolean initAndLoadAdapter(final AdStrategy strategy) {
        try {
            WMLogUtil.i("------------adapterInitAndLoad------------" + strategy.getName());
            String adapterClass = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClass)) {
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }
            final WMAdBaseAdapter baseAdAdapter = initializeChannelAdapter(request, strategy, adapterClass, BannerAdController.this);
            if (baseAdAdapter != null) {
                // An adapter that fails the version check counts as a load failure before any load
                // point is sent.
                WMAdapterError error = checkAdapterVersion(baseAdAdapter, strategy);
                if (error != null) {
                    adapterDidFailToLoadAd(baseAdAdapter, strategy, error);
                    return false;
                }
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);
                reportLoadEvent(strategy);
                s2sWinTracking(request, strategy, loadId);
                // 如果复用已经成功的 adapter
                if (strategy.isBidding()) {
                    if (baseAdAdapter.isLoadSuccess()) {
                        WMLogUtil.i("Load复用已经Load成功的的adapter:" + strategy.getName() + ":" + strategy.getPlacementId());
                        adapterDidLoadAdSuccessAd(baseAdAdapter, strategy);
                        return true;
                    } else if (trySendBid(strategy)) {
                        return false;
                    }
                }
                loadAdapter(strategy, baseAdAdapter);
            } else {
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
            }
        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    /**
     * Callbacks to the app. A first load ends in onAdLoadSuccess or onAdLoadError, and a refresh
     * ends in onAdAutoRefreshed or onAdAutoRefreshFail. Every call from this controller is posted
     * to the main thread.
     */
    public static interface BannerAdListener {

        void onAdAutoRefreshed(AdInfo bannerAdInfo, View view);

        void onAdClicked(AdInfo bannerAdInfo);

        void onAdShown(AdInfo bannerAdInfo);


        void onAdClosed(AdInfo bannerAdInfo);

        void onAdLoadError(WindMillError windMillError, String placementId);

        void onAdLoadSuccess(View view, String id);


        void onAdAutoRefreshFail(WindMillError windMillError, String placementId);
    }


    /**
     * Consulted by the refresh timer and told to start visibility checks after the first
     * successful load. When it is null, timed refreshes are always deferred until a visible
     * onVisibilityChanged.
     */
    private VisibilityListener visibilityListener;

    public static interface VisibilityListener {
        void checkVisibleStart();

        boolean isCanRefresh();
    }

    /**
     * Runs a deferred refresh when the view turns visible, then reports 'ad_show' or 'ad_hide'.
     * The strategy is read back from the view tag set in onAdapterReady. A tag of another type
     * fails the cast and leaves the strategy null, so the point goes out without load id and eCPM.
     */
    public void onVisibilityChanged(final boolean isVisible, final View view) {
        WMLogUtil.d(isVisible + "-------------visibleChange------------" + view.hashCode() + ":" + view.getTag());
        if (isVisible && refreshOnVisible) {
            resetState(); // visible is true
        }
        AdStrategy tempStrategy = null;
        try {
            tempStrategy = (AdStrategy) view.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final AdStrategy strategy = tempStrategy;
        PointReporter.report(isVisible ? "ad_show" : "ad_hide", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object extras) {
                if (extras instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) extras;
                    // The view's hash code serves as offer_id, so show and hide points of the same
                    // view share it.
                    pointEntityWind.setOffer_id(String.valueOf(view.hashCode()));
                    if (strategy != null) {
                        pointEntityWind.setLoad_id(strategy.getLoadId());
                        pointEntityWind.setEcpm(String.valueOf(strategy.getEcpm()));
                    }
                    if (bidWaterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(bidWaterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                    }
                }
            }
        });
    }

    /**
     * Clears the results of the previous cycle before a new load. adStatus becomes loading, so
     * timeouts and adapter successes are acted on again.
     */
    public void resetAndLoad(WindMillAdRequest request) {
        this.request = request;
        placementId = request.getPlacementId();
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(request.getUserId());
        adapterErrors.clear();
        waterfallList.clear();
        strategyMap.clear();
        internalLoadAd(request);
    }

    /**
     * Performs one auto refresh and re-arms the timer. The request is marked as a refresh, so its
     * results go to the refresh callbacks. The next 3000 message is scheduled refreshIntervalMs
     * later, whether or not the load passed its filters. Does nothing while refresh is disabled.
     */
    public void resetState() {
        if (refreshIntervalMs <= 0) {
            return;
        }
        if (request != null) {
            request.setRefreshRequest(true);
            loadAd(request);
        }
        refreshOnVisible = false;
        if (loadHandler != null) {
            loadHandler.removeMessages(3000);
            loadHandler.sendEmptyMessageDelayed(3000, refreshIntervalMs);
        }
    }

    /**
     * Preloading is reported as supported only while auto refresh is enabled.
     */
    @Override
    public boolean isSupportPreload() {
        return refreshIntervalMs > 0;
    }

    /**
     * Builds one AdInfo for each strategy stored in strategyMap. Returns null, not an empty list,
     * when there are none or on error.
     */
    @Override
    public List<AdInfo> getAdInfoList() {
        try {
            if (strategyMap != null && strategyMap.size() > 0) {
                List<AdInfo> adInfos = new ArrayList<>();
                for (Map.Entry<String, AdStrategy> map : strategyMap.entrySet()) {
                    AdStrategy strategy = map.getValue();
                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(request);
                    adInfos.add(adInfo);
                }
                return adInfos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delivers the winning adapter once per cycle. While the placement is already ready, a further
     * call only destroys a different adapter held for the same strategy. A call while neither
     * ready nor loading does nothing. The first call sets ready, clears the timeouts and posts the
     * banner view.
     */
    public void onAdapterReady(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        // Server-side bid losses are reported and the strategy group is stopped even when this
        // call turns out to be a duplicate.
        reportS2sLoss(request, waterfallList, strategy, loadId);
        if (strategyGroup != null) {
            strategyGroup.finishLoading();
        }
        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            WMAdBaseAdapter oldAdapter = getAdapter(strategy);
            if (oldAdapter != null && oldAdapter != adapter) {
                WMLogUtil.i("controller destroy ready adAdapter " + oldAdapter.getClass().getSimpleName());
                AdapterPool.getInstance().remove(oldAdapter);
                oldAdapter.destroy();
            }
            return;
        } else if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }
        adStatus = AdStatus.AdStatusReady;
        resetTimeout(loadHandler);
        notifyCallbackReady(adapter, strategy, strategy.getLoadId(), request);
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    setAdInfo(request, strategy);
                    View view = adapter.getBannerView();
                    if (view != null) {
                        // Storing the strategy as the view tag lets onVisibilityChanged recover it
                        // for the show and hide points.
                        view.setTag(strategy);
                        adapter.updateAdStrategy(strategy);
                        if (request != null && request.isRefreshRequest()) {
                            adListener.onAdAutoRefreshed(adInfo, view);
                        } else {
                            adListener.onAdLoadSuccess(view, placementId);
                            if (visibilityListener != null) {
                                visibilityListener.checkVisibleStart();
                            }
                            // Only a first load arms the refresh timer; during refresh loads the
                            // timer is re-armed by resetState.
                            if (loadHandler != null && refreshIntervalMs > 0) {
                                loadHandler.removeMessages(3000);
                                loadHandler.sendEmptyMessageDelayed(3000, refreshIntervalMs);
                            }
                        }
                    } else {
                        // A ready adapter that returns no view is reported to the app as a request
                        // error.
                        WindMillError error = WindMillError.ERROR_AD_REQUEST.copy();
                        error.setMessage("adapterDidLoadAdSuccessAd but adapter getBannerView is null");
                        notifyLoadError(error);
                    }
                }
            }
        });
    }

    @Override
    public void adapterDidFailToLoadAd(final WMAdBaseAdapter adapter, final AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + strategy.getName() + "], error = [" + error + "]");
        if (!biddingDisabled) {
            if (strategy.isBidding()) {
                if (biddingListener != null) {
                    biddingListener.onBiddingFailed(strategy, error);
                }
            } else if (strategy.isPreload()) {
                if (readyListener != null) {
                    readyListener.onPreloadFail(strategy, error, "ready");
                }
            }
            WMAdSourceStatusListener statusListener = getSourceStatusListener();
            if (statusListener != null && strategy.isSourceLoadStarted() && !strategy.isSourceResultNotified()) {
                // Channel timeouts are not sent to the source listener, and the notified flag
                // stays unset, so a real result arriving later can still be reported.
                if (error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                    strategy.setSourceResultNotified(true);
                    AdInfo adInfo = new AdInfo(strategy);
                    adInfo.fillData(request);
                    statusListener.onAdSourceLoadFailed(adInfo, error);
                }
            }
            return;
        }
        WMAdSourceStatusListener statusListener = getSourceStatusListener();
        if (statusListener != null && strategy.isSourceLoadStarted() && !strategy.isSourceResultNotified()) {
            if (error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                strategy.setSourceResultNotified(true);
                AdInfo adInfo = new AdInfo(strategy);
                adInfo.fillData(request);
                statusListener.onAdSourceLoadFailed(adInfo, error);
            }
        }
        // The error point is sent only for the first failure of a strategy.
        if (!strategy.isLoadFailed()) {
            reportErrorEvent(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        }
        // A strategy outside the current waterfall list stops here, after its error point, without
        // touching the cycle's state.
        if (waterfallList != null && !waterfallList.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
            return;
        }
        loadHandler.removeMessages(2000, strategy);
        // Errors are keyed by name and placement id, so repeated failures of one strategy count
        // only once toward the no-fill check below.
        adapterErrors.put(strategy.getName() + "-" + strategy.getPlacementId(), error);
        strategy.setLoadFailed(true, error);
        // A reused or still-preloading strategy only has its in-flight flag cleared, and the
        // method returns without deciding the load.
        if (strategy.isReuse()) {
            if (strategy.isReuseLoading()) {
                strategy.setReuseLoading(false);
                return;
            }
        } else if (strategy.isPreload()) {
            if (readyListener != null) {
                readyListener.onPreloadFinished(strategy);
            }
            if (strategy.isPreloading()) {
                strategy.setPreloading(false);
                return;
            }
        }
        // Another strategy that has already succeeded may now be released because this one failed;
        // if so, it is delivered instead.
        AdStrategy readyStrategy = findWhenFailReadyToOut(strategyGroup, strategy);
        if (readyStrategy != null) {
            adapterDidLoadAdSuccessAd(getAdapter(readyStrategy), readyStrategy);
            return;
        }
        if (strategyGroup != null) {
            strategyGroup.onStrategyLoadFailed(strategy);
        }
        // 没有可用的广告，逻辑失败
        if (adapterErrors.keySet().size() == waterfallList.size() && adStatus == AdStatus.AdStatusLoading) {
            resetLoadState();
            loadHandler.removeMessages(2000);
            resetTimeout(loadHandler);
            reportLoadFailure(WindMillError.ERROR_AD_NO_FILL.copy(), strategy, null);
        }
    }

    @Override
    public void adapterDidStartPlayingAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        FrequencyManager.getInstance().addRecord(new FreEntity(strategy.getChannelId(), request.getPlacementId(), strategy.getPlacementId()));
        trackingEvent("start", strategy, request);
        PointReporter.report("start", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object extras) {
                if (extras instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) extras;
                    pointEntityWind.setLoad_id(strategy.getLoadId());
                    pointEntityWind.setEcpm(String.valueOf(strategy.getEcpm()));
                    pointEntityWind.setSub_category(String.valueOf(strategy.getSubCategory()));
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    if (bidWaterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(bidWaterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                    }
                    String activeId = ActiveIdProvider.getInstance().getActiveId();
                    pointEntityWind.getOptions().put("active_id", activeId);
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });

        AdEventReporter.getInstance().report(AdEventReporter.TYPE_START, request.getPlacementId(), strategy, getRequestId(adapter));
        postToMain(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(request, strategy);
                if (adListener != null) {
                    adListener.onAdShown(adInfo);
                }
            }
        });
    }

    /**
     * Banners need no play-end, playback-failure, reward, download-click or skip handling, so
     * these callbacks are empty.
     */
    @Override
    public void adapterDidPlayEndAd(WMAdBaseAdapter adapter, AdStrategy strategy) {
    }

    @Override
    public void adapterDidFailToPlayingAd(WMAdBaseAdapter adapter, AdStrategy strategy, WMAdapterError error) {
    }

    @Override
    public void adapterDidRewardAd(WMAdBaseAdapter adapter, AdStrategy strategy, boolean success) {
    }

    @Override
    public void adapterDidAdClickDownload(WMAdBaseAdapter adapter, AdStrategy strategy) {
    }

    @Override
    public void adapterDidAdClick(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        PointReporter.report("click", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object extras) {
                if (extras instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) extras;
                    pointEntityWind.setLoad_id(strategy.getLoadId());

                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    String activeId = ActiveIdProvider.getInstance().getActiveId();
                    pointEntityWind.getOptions().put("active_id", activeId);
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
        postToMain(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(request, strategy);
                if (adListener != null) {
                    adListener.onAdClicked(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidCloseAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        PointReporter.report("close", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object extras) {
                if (extras instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) extras;
                    pointEntityWind.setLoad_id(strategy.getLoadId());
                    String activeId = ActiveIdProvider.getInstance().getActiveId();
                    pointEntityWind.getOptions().put("active_id", activeId);
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
        postToMain(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(request, strategy);
                if (adListener != null) {
                    adListener.onAdClosed(adInfo);
                }
            }
        });
    }

    @Override
    public void adapterDidSkipAd(WMAdBaseAdapter adapter, AdStrategy strategy) {
    }

    @Override
    public void adapterDidLoadAdReady(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");
            WMAdSourceStatusListener statusListener = getSourceStatusListener();
            if (statusListener != null && strategy.isSourceLoadStarted() && !strategy.isSourceResultNotified()) {
                strategy.setSourceResultNotified(true);
                AdInfo adInfo = new AdInfo(strategy);
                adInfo.fillData(request);
                statusListener.onAdSourceLoadSuccess(adInfo);
            }
            PointReporter.report("ready", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
                @Override
                public void onAddExtra(Object extras) {
                    if (extras instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) extras;
                        pointEntityWind.setLoad_id(strategy.getLoadId());
                        if (biddingDisabled) {
                            pointEntityWind.setExecution_scene("0");
                        } else {
                            pointEntityWind.setExecution_scene("1");
                        }
                        if (bidWaterfall != null) {
                            pointEntityWind.setLoad_model(String.valueOf(bidWaterfall.loadModel));
                            pointEntityWind.setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                        }
                        putPlatformRequestId(adapter, pointEntityWind);
                    }
                }
            });
            AdEventReporter.getInstance().report(AdEventReporter.TYPE_READY, request.getPlacementId(), strategy, getRequestId(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void adapterDidLoadAdSuccessAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {

        WMLogUtil.i("adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + biddingDisabled);
        if (!biddingDisabled) { //竞价未结束，走预加载逻辑
            if (readyListener != null) {
                readyListener.onPreloadSuccess(strategy, adapter);
            }
        } else {
            if (waterfallList != null && !waterfallList.contains(strategy)) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }
            // Cancelling the channel timer first keeps a later timeout message from failing a
            // strategy that has already succeeded.
            loadHandler.removeMessages(2000, strategy);
            strategy.setLoadSuccess(true);
            if (strategy.isReuse()) {
                if (strategy.isReuseLoading()) {
                    strategy.setReuseLoading(false);
                    return;
                }
            } else {
                if (strategy.isPreload()) {
                    if (readyListener != null) {
                        readyListener.onPreloadFinished(strategy);
                    }
                    if (strategy.isPreloading()) {
                        strategy.setPreloading(false);
                        return;
                    }
                }
            }

            if (adapter != null) {
                strategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
            }
            if (strategyMap != null) {
                // An existing channel object is kept; it is filled from the adapter only when
                // missing.
                if (strategy.getChannelObject() == null && adapter != null) {
                    strategy.setChannelObject(adapter.getChannelObject());
                }
                strategyMap.put(strategy.getStrategyKey(), strategy);
            }
            if (!isWhenSuccessCanReadyToOut(strategyGroup, strategy)) {
                return;
            }
            onAdapterReady(adapter, strategy);
        }
    }

    @Override
    public void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, AdStrategy strategy, String bidPrice) {
        if (strategy != null) {
            WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + bidPrice + "]");
            strategy.setBidPrice(bidPrice);
            strategy.setPrice(bidPrice);
            if (null != biddingListener) {
                biddingListener.onBiddingPrice(strategy, bidPrice);
            }
        }
    }


    /**
     * Removing every handler message first stops pending timeouts, channel timers and refreshes
     * from firing after destroy. Adapters of the current waterfall are removed from the pool and
     * destroyed, and adListener is dropped, so later posted callbacks no longer reach the app.
     */
    public void destroy(boolean callback) {
        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
        }

        if (waterfallList != null) {
            for (AdStrategy strategy : waterfallList) {
                WMAdBaseAdapter baseAdapter = getAdapter(strategy);
                if (baseAdapter != null) {
                    WMLogUtil.i("controller destroy adAdapter " + baseAdapter.getClass().getSimpleName());
                    AdapterPool.getInstance().remove(baseAdapter);
                    baseAdapter.destroy();
                }
            }
        }
        if (strategyGroup != null) {
            strategyGroup.destroy();
        }
        loaded = false;
        adListener = null;
        reportDestroy(callback, loadId, request, null);
        destroyAdapters();
    }

}
