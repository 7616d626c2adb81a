/*
 * Runs the load of one native ad placement. loadAd filters the request, startLoad clears per-load
 * state and asks a StrategyManager for strategies, and the manager calls back into this class to
 * fetch bid tokens, run bidding or preload loads, and load waterfall adapters. Adapters answer
 * through the WMAdNativeConnector callbacks, which update each AdStrategy's flags and store
 * returned ads in adDataMap by strategy key; when a strategy may go out, onLoadSuccess delivers to
 * the developer listener or the auto-load listener. The flag biddingDisabled splits two phases: it
 * is false while the manager is still bidding or preloading, and true once the manager reports
 * success or failure, after which results count toward the waterfall. A Handler on the looper from
 * WindMillAd.sharedAds() runs the staged total timeouts and the per-strategy channel timeouts, and
 * releaseAll tears everything down.
 */
package com.velrilio.sdk.adcontrol;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.logger.SigmobLog;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.AutoAdLoadListener;
import com.velrilio.sdk.base.WMAdNativeConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.point.PointEntityWMError;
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

/**
 * Keeps state for one placement, partly in fields inherited from BaseAdController (adStatus,
 * notified, loaded, strategyGroup, waterfallList, adapterErrors, loadedKeys, biddingDisabled).
 * startLoad clears the per-load parts before each new load.
 */
public class NativeAdController extends BaseAdController implements WMAdNativeConnector {

    /**
     * Takes the placement id from the request once, and later loads keep using this request
     * object; a request passed to loadAd only feeds the filter check and the user id. Handler
     * creation is wrapped, so a failure there leaves loadHandler null, and handleLoadFailure then
     * skips the developer listener.
     */
    public NativeAdController(WindMillAdRequest req, NativeAdListener listener) {
        this.listener = listener;
        this.waterfallList = new ArrayList<>();
        this.adDataMap = new HashMap<>();
        this.cachedAds = new ArrayList<>();
        this.adapterErrors = new HashMap<>();
        this.request = req;
        placementId = req.getPlacementId();

        try {
            // Every message code of this controller is handled here, one message at a time on that
            // looper's thread, including the per-strategy timeouts that loadAdapter posts.
            loadHandler = new Handler(WindMillAd.sharedAds().getTobidHandlerLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Codes 1003 and 1004 start the first and second stage of the total load
                        // timeout, taking the delay from arg1 and the handler to schedule on.
                        case 1003: {
                            startFirstStageTimeout(loadHandler, msg.arg1);
                        }
                        break;
                        case 1004: {
                            startSecondStageTimeout(loadHandler, msg.arg1);
                        }
                        break;

                        // Codes 1000 and 1001 both mean the total timeout ran out. While the load
                        // is still in progress, a strategy that already holds a result may still
                        // be delivered. Otherwise the load is reset, the strategy manager is told
                        // loading finished, the timeout loss is reported and the developer gets
                        // ERROR_LOAD_AD_TIME_OUT. If adStatus has already left Loading, only the
                        // timeout state is reset.
                        case 1000:
                        case 1001: {
                            WMLogUtil.e("----loadAd---动态总超时---超时阶段：" + timeoutStage + "  thread:：" + Thread.currentThread() + " loadId：" + loadId);
                            // The stage is read before resetTimeout runs, so the value passed to
                            // reportFailure is the one current when the timer fired, whatever
                            // resetTimeout does to the field.
                            String curTimeoutStage = timeoutStage;
                            resetTimeout(loadHandler);
                            if (AdStatus.AdStatusLoading == adStatus) {
                                WMLogUtil.e("------------loadAd------------Timeout------------" + loadId);
                                handleStrategyResult(strategyGroup);
                                // handleStrategyResult runs on strategyGroup before
                                // selectReusableStrategy picks a strategy. A null pick skips every
                                // delivery attempt and leads straight to the timeout failure.
                                AdStrategy curStrategy = selectReusableStrategy();
                                if (curStrategy != null) {
                                    // The chosen strategy gets timeout state 1 before any delivery
                                    // is tried. Each branch below returns only after handing ads
                                    // to a success path; a branch that finds no ads falls through
                                    // to the timeout failure.
                                    curStrategy.setTimeoutState(1);

                                    // Bidding strategies with load type 1 still need a real load;
                                    // with load type 0 they are delivered only if the adapter
                                    // already reported ready. A preload strategy is cleared of its
                                    // in-flight flag before delivery so the success path delivers
                                    // it instead of waiting for it.
                                    if (curStrategy.getBidType() == AdStrategy.BID_TYPE_CLIENT) {
                                        // For load type 1 the strategy is loaded now.
                                        // initAndLoadAdapter returns true only if the adapter
                                        // already held a result that was delivered, so a load that
                                        // has merely started still falls through to the timeout
                                        // failure.
                                        if (curStrategy.getBidLoadType() == 1) {
                                            if (initAndLoadAdapter(curStrategy)) return;
                                        } else if (curStrategy.getBidLoadType() == 0) {
                                            if (curStrategy.isLoadSuccess()) {
                                                WMAdBaseAdapter preAdapter = getAdapter(curStrategy);
                                                if (preAdapter != null) {
                                                    adapterDidLoadNativeAdSuccessAd(preAdapter, curStrategy, preAdapter.getNativeAdDataList());
                                                    return;
                                                }
                                            }
                                        }
                                    } else if (curStrategy.isPreload()) {
                                        if (curStrategy.isLoadSuccess()) {
                                            WMAdBaseAdapter preAdapter = getAdapter(curStrategy);
                                            if (preAdapter != null) {
                                                curStrategy.setPreloading(false);
                                                adapterDidLoadNativeAdSuccessAd(preAdapter, curStrategy, preAdapter.getNativeAdDataList());
                                                return;
                                            }
                                        }
                                    } else {
                                        // Any other strategy is delivered through onLoadSuccess
                                        // directly, but only when the adapter itself reports
                                        // success. This path bypasses the stage check in
                                        // adapterDidLoadNativeAdSuccessAd, the adDataMap entry and
                                        // the isWhenSuccessCanReadyToOut gate.
                                        WMAdBaseAdapter adAdapter = getAdapter(curStrategy);
                                        if (adAdapter != null && adAdapter.isLoadSuccess()) {
                                            onLoadSuccess(adAdapter, curStrategy, adAdapter.getNativeAdDataList());
                                            return;
                                        }
                                    }
                                }

                                // Nothing could be delivered, so every waterfall strategy is reset
                                // and adStatus goes to None before the failure is reported. Late
                                // adapter results then find the load no longer in progress, and
                                // onLoadSuccess returns before delivering.
                                resetLoadState();

                                if (strategyGroup != null)
                                    strategyGroup.finishLoading();
                                reportTimeoutLoss(request, waterfallList, loadId);
                                // The stage captured above travels with the error to
                                // reportCallbackError.
                                reportFailure(WindMillError.ERROR_LOAD_AD_TIME_OUT, null, curTimeoutStage);
                            }
                        }
                        break;
                        // Per-strategy channel timeout posted by loadAdapter with the strategy
                        // as obj; it is treated as an ordinary adapter failure with
                        // ERROR_CHANNEL_LOAD_AD_TIME_OUT, which the source status listener does
                        // not report.
                        case 2000: {
                            // The message carries the strategy as obj, which also lets loadAdapter
                            // and the result callbacks cancel exactly this strategy's timeout with
                            // removeMessages(2000, strategy).
                            try {
                                if (msg.obj instanceof AdStrategy) {
                                    AdStrategy adStrategy = (AdStrategy) msg.obj;

                                    WMAdapterError adapterError = new WMAdapterError(
                                            WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode(), WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getMessage());
                                    // The adapter argument is null, so the failure is recorded
                                    // against the strategy alone.
                                    adapterDidFailToLoadAd(null, adStrategy, adapterError);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }


            };
        } catch (Exception e) {

        }
    }

    /**
     * Developer listener for load results and first play. releaseAll sets it to null, so callbacks
     * already posted through postToMain then do nothing.
     */
    private NativeAdListener listener;
    private final String placementId;
    /**
     * Ads returned per strategy, keyed by getStrategyKey(). The map is filled in
     * adapterDidLoadNativeAdSuccessAd during the waterfall phase, read by getNativeAdList and
     * getAdInfoList, and cleared by startLoad and resetLoadState.
     */
    private Map<String, List<WMNativeAdData>> adDataMap;
    /**
     * Strategy whose ads onLoadSuccess last delivered; getNativeAdList takes the expire time from
     * it when refreshing the cached list.
     */
    private AdStrategy currentStrategy;
    /**
     * List handed out by getNativeAdList. Once filled, it is returned again on later calls until
     * startLoad clears it.
     */
    private List<WMNativeAdData> cachedAds;
    private Handler loadHandler; // 消息队列
    /**
     * Listener for the bidding phase, supplied through adapterLoadBiddingPrice. It is dropped when
     * the strategy manager reports success or failure, so later bid prices and failures no longer
     * reach it.
     */
    private StrategyManager.BiddingListener biddingListener;
    /**
     * Preload listener supplied through adapterPreloadAd; startLoadStrategy clears it at the start
     * of each strategy load.
     */
    private PreloadController.PreloadListener readyListener;
    /**
     * Per-strategy load timeout in milliseconds, used by loadAdapter when a strategy's own
     * getLoadTimeout() is 0; 15 * 1000 gives 15 seconds.
     */
    private long timeoutMillis = 15 * 1000;
    /**
     * Identifier of the current strategy load. startLoadStrategy sets it to a fresh random UUID,
     * and it is stamped on the request, on strategies and on reported points.
     */
    private String loadId = "";
    /**
     * Progress marker: 0 at the start of loadAd and when a failure callback runs, 1 once
     * onLoadSuccess runs, 2 once an ad starts playing.
     */
    private int loadStage = 0;
    /**
     * Static, so every instance shares one executor. The weak reference lets the executor be
     * collected, and submitLoad then creates a new one.
     */
    private static WeakReference<ExecutorService> executorRef;
    /**
     * Limits deliveries through the failure fallback in adapterDidFailToLoadAd to 10 per loadAd
     * call; loadAd resets it to 0.
     */
    private int retryCount = 0;

    /**
     * Starts a load unless checkRequestFilter rejects it; each rejection maps to one WindMillError
     * that goes through handleLoadFailure. loaded is cleared before the switch because
     * handleLoadFailure reports only while loaded is false.
     */
    public void loadAd(WindMillAdRequest request, boolean autoLoad) {
        retryCount = 0;
        hasWin = false;
        // notified records whether this is an automatic load, which decides whether results go to
        // autoLoadListener or to the developer listener.
        notified = autoLoad;
        loadStage = 0;
        FilterResult filterResult = checkRequestFilter(autoLoad, request);
        WMLogUtil.i("-------loadAd:--status " + loadStage);
        WindMillError filterError;
        loaded = false;
        this.request.isLoadToOut = false;
        switch (filterResult) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                // Strategies are fetched afresh here (fromCache is false), which also gives the
                // load a new loadId.
                startLoad(request, false, autoLoad);
                return;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                // ERROR_NOT_INIT is chosen when no app id is set; ERROR_INIT_EXCEPTION is chosen
                // when an app id exists but the filter still reports an initialization problem.
                filterError = TextUtils.isEmpty(WindMillAd.mAppId) ? WindMillError.ERROR_NOT_INIT : WindMillError.ERROR_INIT_EXCEPTION;
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                filterError = WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY;
                break;
            case WindFilterAdCount:
                WMLogUtil.e("WindFilterAdCount");
                filterError = WindMillError.ERROR_AD_COUNT_IS_EMPTY;
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                filterError = WindMillError.ERROR_GDPR_DENIED;
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                filterError = WindMillError.ERROR_AD_LOAD_FAIL_LOADING;
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                filterError = WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL;
                break;
            // Any other filter result ends the call without a callback.
            default:
                return;
        }
        handleLoadFailure(filterError);
    }

    /**
     * Runs a step for a strategy on the executor. Codes 1, 2 and 3 match the preload, bidding and
     * plain-load cases that onStrategyResult dispatches on. Exceptions from creating or submitting
     * are caught and ignored here.
     */
    private void submitLoad(int what, AdStrategy adStrategy) {
        try {
            // A new pool is made when none exists yet, when the weak reference has been cleared,
            // or when the pool was shut down.
            if (executorRef == null || executorRef.get() == null || executorRef.get().isShutdown()) {
                executorRef = new WeakReference<ExecutorService>(createThreadPool("tobid_native"));
            }
            runInThreadPool(executorRef.get(), what, adStrategy, request);
        } catch (Exception e) {

        }
    }

    /**
     * Reports the end of a failed load at most once: loaded is set on entry, so a second call for
     * the same load returns at once. An automatic load notifies only autoLoadListener; otherwise
     * the developer listener is called through postToMain. When loadHandler is null and the load
     * is not automatic, nothing is reported.
     */
    private void handleLoadFailure(final WindMillError error) {
        try {
            if (loaded) return;
            loaded = true;
            if (loadHandler == null || notified) {
                if (notified) {
                    AutoAdLoadListener autoLoadListener = this.autoLoadListener;
                    if (null != autoLoadListener) {
                        // 加载失败回调
                        autoLoadListener.onAutoAdLoadFail(error, placementId);
                    }
                }
            } else {
                // For the LOADING and INTERVAL filter errors, loaded goes back to false and the
                // timeout is left running, so a later result of the current load can still be
                // reported. Any other error stops the timeout.
                if (error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode() || error != null && error.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode()) {
                    loaded = false;
                } else {
                    resetTimeout(loadHandler);
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // loadStage returns to 0 only when a listener is still attached at run
                            // time.
                            loadStage = 0;
                            listener.onVideoAdLoadFail(error, placementId);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the callback error with the current waterfall, or null when no strategy manager exists
     * yet, and then the single failure callback.
     */
    private void reportFailure(WindMillError error, AdStrategy adStrategy, String timeoutStage) {
        try {
            reportCallbackError(adStrategy, strategyGroup != null ? strategyGroup.getWaterfall() : null, loadId, request, error, timeoutStage);
            handleLoadFailure(error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an error point. execution_scene is "1" during the bidding phase and "0" once
     * biddingDisabled is set, and load_id prefers the strategy's own load id over the
     * controller's.
     */
    private void reportErrorEvent(AdStrategy strategy, String scene, int errCode, String externalErrorCode, String errMsg) {
        WMLogUtil.i("-------show " + scene);
        PointReporter.report("error", scene, request, strategy, strategyGroup, errCode, externalErrorCode, errMsg, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object data) {
                if (data instanceof PointEntityWind) {
                    ((PointEntityWind) data).setExecution_scene(biddingDisabled ? "0" : "1");
                    ((PointEntityWind) data).setLoad_id(strategy != null ? strategy.getLoadId() : loadId);
                }
            }
        });
    }

    /**
     * Routes a failure from loadBiddingPrice to the listener that started it: the bidding listener
     * in bidding mode, otherwise the preload listener with scene "ready". If that listener has
     * already been cleared, the failure is dropped.
     */
    private void notifyBiddingResult(boolean isBiddingMode, AdStrategy adStrategy, WMAdapterError error) {
        if (isBiddingMode) {
            StrategyManager.BiddingListener listener = this.biddingListener;
            if (null != listener) {
                listener.onBiddingFailed(adStrategy, error);
            }
        } else {
            PreloadController.PreloadListener listener = this.readyListener;
            if (null != listener) {
                listener.onPreloadFail(adStrategy, error, "ready");
            }
        }
    }

    /**
     * Resolves a strategy whose load may already have run. A stored success is replayed through
     * adapterDidLoadNativeAdSuccessAd, a stored failure goes through adapterDidFailToLoadAd, and a
     * load still running is left to its own callback.
     */
    private void checkStrategyStatus(AdStrategy adStrategy) {
        if (adStrategy.isLoadSuccess()) {
            final WMAdBaseAdapter adAdapter = getAdapter(adStrategy);
            if (null != adAdapter) {
                adapterDidLoadNativeAdSuccessAd(adAdapter, adStrategy, adAdapter.getNativeAdDataList());
            } else {
                WMAdapterError adapterError = new WMAdapterError(
                        WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "sts is not find adapter");
                adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, adapterError);
            }
        } else if (adStrategy.isLoadFailed()) {

            // A failed strategy without a stored error still gets a failure with
            // ERROR_AD_ADAPTER_LOAD, so it counts toward the all-failed check in
            // adapterDidFailToLoadAd.
            WMAdapterError preloadError = adStrategy.getLoadError();
            if (null == preloadError) {
                preloadError = new WMAdapterError(
                        WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }

            adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, preloadError);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------isLoading------------" + adStrategy.getName());
        }
    }

    /**
     * Sends the "load" point for a strategy. It carries the controller's load id, the bid
     * waterfall's load model and concurrency when known, and privacy options: is_minor is "0" for
     * an adult and is_unpersonalized is "0" when personalization is on.
     */
    private void reportLoadEvent(final AdStrategy adStrategy) {
        PointReporter.report("load", request, adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object data) {
                if (data instanceof PointEntityWind) {
                    ((PointEntityWind) data).setLoad_id(loadId);
                    ((PointEntityWind) data).setIs_out_sdk("1");
                    ((PointEntityWind) data).setExecution_scene(biddingDisabled ? "0" : "1");
                    if (null != bidWaterfall) {
                        ((PointEntityWind) data).setLoad_model(String.valueOf(bidWaterfall.loadModel));
                        ((PointEntityWind) data).setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                    }
                    HashMap<String, String> options = new HashMap<>();
                    options.put("is_minor", PrivacyConfig.getInstance().isAdult() ? "0" : "1");
                    options.put("is_unpersonalized", PrivacyConfig.getInstance().isPersonalized() ? "0" : "1");
                    options.put("active_id", ActiveIdProvider.getInstance().getActiveId());
                    ((PointEntityWind) data).setOptions(options);
                }
            }
        });
    }

    /**
     * 开始请求策略
     */
    private void startLoadStrategy() {
        // Each strategy load gets a new UUID as load id and starts in the bidding phase, with no
        // preload listener and callbackReady cleared.
        loadId = UUID.randomUUID().toString();
        request.setLoadId(loadId);
        biddingDisabled = false;
        readyListener = null;
        callbackReady = false;

        // The StrategyManager and its callback are created once and kept for later loads;
        // useLastStrategy needs this instance to exist.
        if (null == strategyGroup) {
            strategyGroup = new StrategyManager(this, new StrategyManager.StrategyCallback() {

                @Override
                public void onStrategyFail(WindMillError error, String errorMsg, List<AdStrategy> waterfallStrategyList) {
                    // A strategy failure ends the bidding phase. When callbackReady is already
                    // set, the failure is not reported; otherwise the waterfall is reset and
                    // classified, and the load fails with the manager's error.
                    biddingDisabled = true;
                    if (biddingListener != null)
                        biddingListener = null;
                    if (callbackReady) return;
                    resetLoadState();
                    classifyStrategies(waterfallStrategyList, request);
                    reportFailure(error, null, null);
                }

                @Override
                public void adapterPreloadAd(AdStrategy adStrategy, PreloadController.PreloadListener preloadListener) {
                    // Every callback copies notified onto the strategy, so the strategy carries
                    // whether this load is automatic.
                    adStrategy.autoLoad = notified;
                    readyListener = preloadListener;
                    // Channels that still need initialization are loaded through the executor with
                    // code 1; others load at once in preload mode.
                    if (isNeedInitChannel(adStrategy)) {
                        submitLoad(1, adStrategy);
                    } else {
                        loadBiddingPrice(adStrategy, false);
                    }
                }

                @Override
                public void adapterLoadBiddingPrice(AdStrategy adStrategy, StrategyManager.BiddingListener biddingListener) {
                    adStrategy.autoLoad = notified;
                    // Bidding follows the same split, with code 2 and bidding mode.
                    NativeAdController.this.biddingListener = biddingListener;
                    if (isNeedInitChannel(adStrategy)) {
                        submitLoad(2, adStrategy);
                    } else {
                        loadBiddingPrice(adStrategy, true);
                    }
                }

                @Override
                public void onStrategySuccess(List<AdStrategy> waterfallStrategyList, BidWaterfall bidWaterfall) {
                    // Success ends the bidding phase and installs the final waterfall; from here
                    // on, adapter results are matched against waterfallList.
                    biddingDisabled = true;
                    if (biddingListener != null)
                        biddingListener = null;
                    waterfallList = waterfallStrategyList;
                    NativeAdController.this.bidWaterfall = bidWaterfall;
                }

                @Override
                public void adapterLoadNoPassFilter(AdStrategy adStrategy, WindMillError error) {
                    adStrategy.autoLoad = notified;
                    // A strategy that the manager's filter rejects is failed at once with the
                    // manager's error code and message.
                    adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(error.getErrorCode(), error.getMessage()));
                }

                @Override
                public Map<String, String> adapterLoadBiddingParameter(AdStrategy adStrategy) {
                    adStrategy.autoLoad = notified;
                    // Returns the bid parameters from buildBidInfo, which may be null.
                    return buildBidInfo(adStrategy);
                }

                @Override
                public void adapterLoadPassFilter(AdStrategy adStrategy) {
                    adStrategy.autoLoad = notified;
                    try {
                        WMLogUtil.i("----WMSController--adapterLoadPassFilter: " + isNeedInitChannel(adStrategy) + " " + adStrategy.getName());
                        // A preload strategy already has a load of its own, so only its status is
                        // read.
                        if (adStrategy.isPreload()) {
                            checkStrategyStatus(adStrategy);
                        } else {
                            String classPath = AdapterResolver.getAdapterClassName(adStrategy);
                            WMAdBaseAdapter adapter = initializeChannelAdapter(request, adStrategy, classPath, NativeAdController.this);
                            // Creating the adapter first lets this check skip the executor when
                            // the adapter already holds a result; initAndLoadAdapter then reuses
                            // that result for bidding strategies.
                            if (isNeedInitChannel(adStrategy) && adapter != null && !adapter.isLoadSuccess()) {
                                submitLoad(3, adStrategy);
                            } else {
                                initAndLoadAdapter(adStrategy);
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void adapterLoadPassFilterBackup(AdStrategy adStrategy) {
                    adStrategy.autoLoad = notified;
                    WMLogUtil.i(WMLogUtil.TAG, "------------adapterLoadPassFilterBackup------------" + adStrategy.getName());
                    // Backup strategies that are reused or preloaded already have a load in
                    // progress or done, so only their status is read; others start a load.
                    if (adStrategy.isReuse() || adStrategy.isPreload()) {
                        checkStrategyStatus(adStrategy);
                    } else {
                        if (isNeedInitChannel(adStrategy)) {
                            submitLoad(3, adStrategy);
                        } else {
                            initAndLoadAdapter(adStrategy);
                        }
                    }
                }


            });
        }

        strategyGroup.loadStrategies(request, this, loadHandler);
    }

    /**
     * Asks the strategy's adapter for bid parameters. It returns null when no adapter class is
     * known, when no adapter could be made, or when anything throws. Otherwise it returns the
     * adapter's map, which may itself be null, after reporting a bidding start and, for a null
     * map, a bidding failure to the source status listener.
     */
    public Map<String, String> buildBidInfo(AdStrategy adStrategy) {
        try {
            WMLogUtil.i("------------adapterLoadBidToken------------" + adStrategy.getName());
            String classPath = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(classPath)) {
                return null;
            }
            WMAdBaseAdapter adapter = initializeChannelAdapter(request, adStrategy, classPath, this);
            if (null != adapter) {
                request.setLoadId(loadId);
                // Marking the source load as started lets later adapter failures reach
                // onAdSourceLoadFailed.
                adStrategy.setSourceLoadStarted(true);
                adStrategy.setLoadId(loadId);
                WMAdSourceStatusListener statusListener = getSourceStatusListener();
                AdInfo adInfo = new AdInfo(adStrategy);
                adInfo.fillData(request);
                if (statusListener != null) {
                    statusListener.onAdSourceBiddingStart(adInfo);
                }
                Map<String, String> tokenMap = adapter.loadBidding(getTopActivity(adStrategy.getChannelId()), request, adStrategy);
                if (tokenMap == null && statusListener != null) {
                    statusListener.onAdSourceBiddingFailed(adInfo, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(),
                            "adapterLoadBidToken is null"));
                }
                return tokenMap;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Receives the code a step was submitted with: 1 loads in preload mode, 2 loads in bidding
     * mode and 3 runs initAndLoadAdapter. Other codes are ignored.
     */
    @Override
    public void onStrategyResult(int what, AdStrategy adStrategy) {
        if(1 == what){
            loadBiddingPrice(adStrategy,false);
        }else if(2 == what){
            loadBiddingPrice(adStrategy,true);
        }else if(3 == what){
            initAndLoadAdapter(adStrategy);
        }
    }

    /**
     * Treats a load error raised outside the adapter as an ordinary adapter failure for that
     * strategy.
     */
    @Override
    public void onLoadError(AdStrategy adStrategy, WMAdapterError error) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + adStrategy.getName());
        adapterDidFailToLoadAd(getAdapter(adStrategy), adStrategy, error);
    }

    /**
     * Final delivery of a load; a null or empty list is turned into an ERROR_AD_REQUEST failure.
     * The S2S loss report, loadStage 1 and finishLoading run before the status check, so they also
     * happen on duplicate calls. Only a call made while adStatus is Loading delivers.
     */
    public void onLoadSuccess(final WMAdBaseAdapter adAdapter, final AdStrategy adStrategy, final List nativeAdDataList) {
        try {
            if (nativeAdDataList == null || nativeAdDataList.size() == 0) {
                WMAdapterError adapterError = new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), "adapterDidLoadNativeAdSuccessAd but nativeADDataList size is null");
                adapterDidFailToLoadAd(adAdapter, adStrategy, adapterError);
                return;
            }

            reportS2sLoss(request, waterfallList, adStrategy, loadId);
            loadStage = 1;
            if (null != strategyGroup)
                strategyGroup.finishLoading();

            if (this.adStatus == AdStatus.AdStatusReady) {
                WMLogUtil.d("has send notify nativeAd load success, don't do again");
                return;
            } else if (this.adStatus != AdStatus.AdStatusLoading) {
                WMLogUtil.d("not do nativeAd load ad");
                return;
            }

            // Setting Ready before any callback makes later calls return at the first check, so
            // success is delivered once per load.
            this.adStatus = AdStatus.AdStatusReady;

            // Stops the total timeout, so codes 1000 and 1001 no longer fail this load.
            resetTimeout(loadHandler);

            notifyCallbackReady(adAdapter, adStrategy, adStrategy.getLoadId(), request);

            currentStrategy = adStrategy;
            SigmobLog.i("----onLoadSuccess--mIsAutoLoad: " + notified + " autoListener:" + (autoLoadListener != null) + " " + placementId + " " + currentStrategy.getName());
            // Manual loads hand the ad list to the developer listener through postToMain.
            // Automatic loads only tell autoLoadListener that the placement is ready.
            if (!this.notified) {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // 回调给开发者，通知广告加载完成
                        if (null != listener) {
                            listener.onVideoAdLoadSuccess(nativeAdDataList, placementId);
                        }
                    }
                });
            } else {
                AutoAdLoadListener autoLoadListener = this.autoLoadListener;
                if (null != autoLoadListener) {
                    // 加载成功回调
                    autoLoadListener.onAutoAdLoadSuccess(placementId);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Starts a bidding-phase load for a strategy. A missing class path, a missing adapter or a
     * thrown error all fail through notifyBiddingResult rather than adapterDidFailToLoadAd; the
     * adapter's later result arrives through the connector callbacks.
     */
    public void loadBiddingPrice(final AdStrategy adStrategy, final boolean isBiddingMode) {
        try {
            WMLogUtil.i("------adapterLoadBiddingPrice--c2c-" + adStrategy.getName() + ":" + isBiddingMode);
            String classPath = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(classPath)) {
                notifyBiddingResult(isBiddingMode, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }
            final WMAdBaseAdapter adapter = initializeChannelAdapter(request, adStrategy, classPath, this);
            if (null == adapter) {
                notifyBiddingResult(isBiddingMode, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return;
            }

            reportLoadEvent(adStrategy);
            request.setLoadId(loadId);
            adStrategy.setSourceLoadStarted(true);
            adStrategy.setLoadId(loadId);
            // The cache key is recorded so loadAdapter does not send the bidding and load
            // start events a second time.
            loadedKeys.add(adStrategy.getStrategyKey());
            WMAdSourceStatusListener statusListener = getSourceStatusListener();
            if (statusListener != null) {
                AdInfo adInfo = new AdInfo(adStrategy);
                adInfo.fillData(request);
                if (isBiddingMode) {
                    statusListener.onAdSourceBiddingStart(adInfo);
                }
                statusListener.onAdSourceLoadStart(adInfo);
            }
            AdapterPool.getInstance().add(adapter);
            // Channels for which isSupportedChannel is true load through postToMain. Others load
            // on the calling thread, which may be an executor thread from submitLoad.
            if (isSupportedChannel(adStrategy)) {
                NativeAdController.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(getTopActivity(adStrategy.getChannelId()), null, request, adStrategy, isBiddingMode);
                    }
                });
            } else {
                adapter.loadInnerAd(getTopActivity(adStrategy.getChannelId()), null, request, adStrategy, isBiddingMode);
            }
        } catch (Throwable e) {
            notifyBiddingResult(isBiddingMode, adStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Prepares a load: adStatus becomes Loading, stored errors and ads from the previous load are
     * dropped, and the request is flagged as a refresh when the load is automatic. With fromCache
     * false, the waterfall is cleared and strategies are requested anew under a new loadId. With
     * fromCache true, the manager replays its last strategies under the old loadId.
     */
    public void startLoad(WindMillAdRequest newRequest, boolean fromCache, boolean autoLoad) {
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(newRequest.getUserId());
        adapterErrors.clear();
        adDataMap.clear();
        cachedAds.clear();
        this.notified = autoLoad;
        if (this.request != null) {
            this.request.setRefreshRequest(autoLoad);
        }
        if (!fromCache) {
            WMLogUtil.i(WMLogUtil.TAG, "load ad not use lastStrategy loadId " + loadId);
            waterfallList.clear();

            startLoadStrategy();
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "load ad use lastStrategy loadId " + loadId);
            useLastStrategy();
        }

    }

    /**
     * Without a strategy manager there is nothing to replay, so an error point with adtype set to
     * 5 is committed and the load fails with ERROR_AD_REQUEST carrying the same message.
     */
    public void useLastStrategy() {
        if (strategyGroup != null) {
            strategyGroup.loadWithLastStrategy();
        } else {
            WindMillError required = WindMillError.ERROR_AD_REQUEST.copy();
            PointEntityWMError errorPoint = PointEntityWMError.WindError("error", "load", required.getErrorCode(), "useLastStrategy and mStrategyManager is null");
            errorPoint.setAdtype(String.valueOf(5));
            errorPoint.commit();
            required.setMessage("useLastStrategy and mStrategyManager is null");
            handleLoadFailure(required);
        }
    }

    /**
     * Loads one waterfall strategy. It returns true only when a bidding strategy's adapter already
     * holds a loaded result, which is then delivered at once. Every other outcome returns false: a
     * failure reported through adapterDidFailToLoadAd, a stop because trySendBid returned true, or
     * a load started in loadAdapter whose result arrives through the adapter callbacks.
     */
    public boolean initAndLoadAdapter(AdStrategy adStrategy) {
        try {
            WMLogUtil.i("-----adapterInitAndLoad--getName: " + adStrategy.getName());
            String classPath = AdapterResolver.getAdapterClassName(adStrategy);
            if (TextUtils.isEmpty(classPath)) {
                adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }
            final WMAdBaseAdapter adapter = initializeChannelAdapter(request, adStrategy, classPath, this);
            if (null == adapter) {
                adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(WindMillError.ERROR_NOT_FOUND_ADAPTER.getErrorCode(), WindMillError.ERROR_NOT_FOUND_ADAPTER.getMessage()));
                return false;
            }
            // An adapter that fails checkAdapterVersion is failed before any load event is
            // reported.
            WMAdapterError adapterError = checkAdapterVersion(adapter, adStrategy);
            if (null != adapterError) {
                adapterDidFailToLoadAd(adapter, adStrategy, adapterError);
                return false;
            }

            request.setLoadId(loadId);
            adStrategy.setLoadId(loadId);
            reportLoadEvent(adStrategy);
            s2sWinTracking(request, adStrategy, loadId);

            if (adStrategy.isBidding()) {
                // 如果当前adapter已经加载成功
                if (adapter.isLoadSuccess()) {
                    // updateAdStrategy points the adapter at this strategy before its stored ads
                    // are delivered under it.
                    WMLogUtil.i("Load复用已经Load成功的的adapter:" + adStrategy.getName() + ":" + adStrategy.getPlacementId());
                    adapter.updateAdStrategy(adStrategy);
                    adapterDidLoadNativeAdSuccessAd(adapter, adStrategy, adapter.getNativeAdDataList());
                    return true;
                } else {
                    /**
                     * 判断是否需要发送Win
                     */
                    if (trySendBid(adStrategy)) {
                        return false;
                    }
                }
            }

            loadAdapter(adStrategy, adapter);
        } catch (Throwable e) {
            // Any thrown error becomes an ERROR_AD_REQUEST failure carrying the exception message.
            adapterDidFailToLoadAd(null, adStrategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
            return false;
        }
        return false;
    }

    /**
     * Arms the strategy's channel timeout, reports the load start, registers the adapter and
     * starts its load through postToMain.
     */
    private void loadAdapter(final AdStrategy adStrategy, final WMAdBaseAdapter adapter) {
        // Removing any pending code-2000 message for this strategy first keeps one timeout per
        // strategy when the same strategy is loaded again.
        loadHandler.removeMessages(2000, adStrategy);
        Message message = Message.obtain(loadHandler, 2000, adStrategy);
        // For example, a strategy with load timeout 3000 fails with ERROR_CHANNEL_LOAD_AD_TIME_OUT
        // 3 seconds after this point unless a result cancels the message first. A timeout of 0
        // falls back to timeoutMillis, which is 15 seconds.
        if (adStrategy.getLoadTimeout() != 0) {
            loadHandler.sendMessageDelayed(message, adStrategy.getLoadTimeout());
        } else {
            loadHandler.sendMessageDelayed(message, timeoutMillis);
        }

        WMAdSourceStatusListener statusListener = getSourceStatusListener();
        adStrategy.setSourceLoadStarted(true);
        if (statusListener != null) {
            AdInfo adInfo = new AdInfo(adStrategy);
            adInfo.fillData(request);
            if (adStrategy.isBidding()) {
                // A bidding strategy started by loadBiddingPrice already has its key in
                // loadedKeys, so its bidding and load start events are not sent twice.
                if (!loadedKeys.contains(adStrategy.getStrategyKey())) {
                    statusListener.onAdSourceBiddingStart(adInfo);
                    statusListener.onAdSourceLoadStart(adInfo);
                }
            } else {
                statusListener.onAdSourceLoadStart(adInfo);
            }
        }

        AdapterPool.getInstance().add(adapter);

        // onAdapterLoadStarted runs right after loadInnerAd returns, inside the same posted
        // runnable.
        NativeAdController.this.postToMain(new Runnable() {
            @Override
            public void run() {
                adapter.loadInnerAd(getTopActivity(adStrategy.getChannelId()), null, request, adStrategy, false);
                onAdapterLoadStarted(adStrategy, adapter);
            }
        });
    }

    /**
     * Returns the controller to idle: adStatus becomes None, stored ads are dropped and every
     * waterfall strategy is reset. cachedAds and adapterErrors are kept; startLoad clears them on
     * the next load.
     */
    public void resetLoadState() {
        adStatus = AdStatus.AdStatusNone;
        adDataMap.clear();
        for (AdStrategy waterfallStrategy : waterfallList) {
            waterfallStrategy.reset();
        }
    }

    /**
     * Returns the ads to show. A filled cache is returned again after its expire time is refreshed
     * from currentStrategy and a ready time is stamped only where none is set. Otherwise the cache
     * is rebuilt from the first strategy in waterfall order that has an entry in adDataMap, and
     * only that strategy's ads are returned. For example, waterfall [A, B, C] with stored ads for
     * B and C returns B's list.
     */
    public List<WMNativeAdData> getNativeAdList() {
        try {
            if (cachedAds != null && !cachedAds.isEmpty()) {
                for (int i = 0; i < cachedAds.size(); i++) {
                    WMNativeAdData nativeAdData = cachedAds.get(i);
                    if (nativeAdData != null) {
                        nativeAdData.setExpired_time(currentStrategy.getExpireTime());
                        if (nativeAdData.getReadyTime() == 0)
                            nativeAdData.setReadyTime(System.currentTimeMillis());
                    }
                }
                return cachedAds;
            }
            // With no waterfall there is nothing to read from, so null is returned and the cache
            // is left as it was.
            if (waterfallList == null || waterfallList.isEmpty()) {
                return null;
            }
            // The cache is replaced before the search, so if no strategy has ads, null is returned
            // and the empty list stays as the cache.
            cachedAds = new ArrayList<>();
            for (int i = 0; i < waterfallList.size(); i++) {
                AdStrategy adStrategy = waterfallList.get(i);
                if (adStrategy != null && adDataMap != null && adDataMap.containsKey(adStrategy.getStrategyKey())) {
                    List<WMNativeAdData> nativeAdDataList = adDataMap.get(adStrategy.getStrategyKey());

                    if (nativeAdDataList != null) {
                        for (int k = 0; k < nativeAdDataList.size(); k++) {
                            WMNativeAdData wmNativeAdDataWrapper = nativeAdDataList.get(k);
                            wmNativeAdDataWrapper.setExpired_time(adStrategy.getExpireTime());
                            // Every ad gets the current time as ready time when the cache is
                            // built, overwriting any earlier value, unlike the refresh path above.
                            wmNativeAdDataWrapper.setReadyTime(System.currentTimeMillis());
                            cachedAds.add(wmNativeAdDataWrapper);
                        }
                        return cachedAds;
                    }
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Builds one AdInfo for each waterfall strategy whose key has stored ads, and returns null
     * when no ads are stored. The order follows HashMap iteration over adDataMap, so it need not
     * match waterfall order.
     */
    @Override
    public List<AdInfo> getAdInfoList() {
        try {
            if (adDataMap == null || adDataMap.size() <= 0) {
                return null;
            }
            List<AdInfo> adInfoList = new ArrayList<AdInfo>();
            for (Map.Entry<String, List<WMNativeAdData>> entry : adDataMap.entrySet()) {
                String cacheKey = entry.getKey();
                if (waterfallList != null && waterfallList.size() > 0) {
                    //循环判断哪个是有数据的数据源
                    for (int i = 0; i < waterfallList.size(); i++) {
                        AdStrategy adStrategyBid = waterfallList.get(i);
                        if (!TextUtils.isEmpty(adStrategyBid.getStrategyKey()) && adStrategyBid.getStrategyKey().equals(cacheKey)) {
                            //有数据则转换成AdInfo
                            AdInfo adInfo = new AdInfo(adStrategyBid);
                            adInfo.fillData(request);
                            adInfoList.add(adInfo);
                        }
                    }
                }
            }
            return adInfoList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tears down the controller: all pending handler messages are dropped, and each waterfall
     * strategy's adapter is removed from AdapterPool and destroyed. The strategy manager is then
     * destroyed, played offer ids are forgotten, the developer listener is detached, and the
     * destroy report goes out with the current loadId.
     */
    public void releaseAll(boolean isReport) {
        try {
            if (loadHandler != null) {
                // Removing every message stops the total timeout and all per-strategy timeouts, so
                // none of them fires against destroyed adapters.
                loadHandler.removeCallbacksAndMessages(null);
            }
            if (waterfallList != null) {
                for (AdStrategy adStrategy : waterfallList) {
                    WMAdBaseAdapter adAdapter = getAdapter(adStrategy);
                    if (adAdapter != null) {
                        WMLogUtil.i(WMLogUtil.TAG, "controller destroy adAdapter " + adAdapter.getClass().getSimpleName());
                        AdapterPool.getInstance().remove(adAdapter);
                        adAdapter.destroy();
                    }
                }
            }
            if (this.strategyGroup != null) {
                this.strategyGroup.destroy();
            }
            playedOfferIds.clear();
            listener = null;
            loaded = false;
            reportDestroy(isReport, loadId, request, null);
            destroyAdapters();
        } catch (Exception e) {
        }
    }

    /**
     * Offer ids already counted. Each distinct non-empty offer id adds one FrequencyManager record
     * until releaseAll clears the list.
     */
    private List<String> playedOfferIds = new ArrayList<String>();

    /**
     * Handles the start of playback: loadStage becomes 2, a frequency record is added once per
     * offer id, and first play may be reported. The adapter's GroEcpm is then copied onto the
     * strategy, and "start" events are sent.
     */
    @Override
    public void adapterDidStartPlayingAd(WMAdBaseAdapter adapter, final AdStrategy adStrategy, final String offerId) {
        loadStage = 2;
        WMLogUtil.i(this.getClass().getSimpleName() + "----adapterDidStartPlayingAd() called with: strategy = [" + adStrategy.getName() + "]");
        if (!TextUtils.isEmpty(offerId)) {
            if (!playedOfferIds.contains(offerId)) {
                playedOfferIds.add(offerId);
                FreEntity freEntity = new FreEntity(adStrategy.getChannelId(), request.getPlacementId(), adStrategy.getPlacementId());
                FrequencyManager.getInstance().addRecord(freEntity);
            }
        }
        // getNativeAdList may build the cache here if it is still empty.
        List<WMNativeAdData> nativeAdDataList = getNativeAdList();
        if (null != nativeAdDataList && nativeAdDataList.size() > 0) {
            WMNativeAdData adData = nativeAdDataList.get(0);
            // First play is matched by comparing the offer id with the decimal hash code of the
            // first cached ad; for example, an ad whose hashCode() is 12345 matches offer id
            // "12345". isFirstPlayed limits onNativeAdFirstPlay to once per strategy.
            if (!TextUtils.isEmpty(offerId) && offerId.equals(String.valueOf(adData.hashCode())) && !adStrategy.isFirstPlayed()) {
                adStrategy.setFirstPlayed(true);
                if (null != listener) {
                    listener.onNativeAdFirstPlay();
                }
            }
        }
        if (adapter != null) {
            adStrategy.setGroEcpm(adapter.getGroEcpm());
        }
        PointReporter.report("start", request, adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object data) {
                if (data instanceof PointEntityWind) {
                    ((PointEntityWind) data).setLoad_id(adStrategy.getLoadId());
                    ((PointEntityWind) data).setEcpm(String.valueOf(adStrategy.getEcpm()));
                    ((PointEntityWind) data).setSub_category(String.valueOf(adStrategy.getSubCategory()));
                    ((PointEntityWind) data).setOffer_id(offerId);
                    ((PointEntityWind) data).setCurrency_coefficient(String.valueOf(adStrategy.getCurrencyCoefficient()));
                    Float rate = adStrategy.getExchangeRate();
                    if (null != rate) {
                        ((PointEntityWind) data).setExchange_rate(String.valueOf(rate));
                    }
                    if (null != bidWaterfall) {
                        ((PointEntityWind) data).setLoad_model(String.valueOf(bidWaterfall.loadModel));
                        ((PointEntityWind) data).setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                    }
                    ((PointEntityWind) data).getOptions().put("active_id", ActiveIdProvider.getInstance().getActiveId());
                    putPlatformRequestId(adapter, (PointEntityWind) data);
                }
            }
        });
        AdEventReporter.getInstance().report(AdEventReporter.TYPE_START, request.getPlacementId(), adStrategy, getRequestId(adapter));
    }

    /**
     * Handles an adapter's loaded ads. During the bidding phase, the result only goes to the
     * preload listener. In the waterfall phase, a strategy outside waterfallList is ignored.
     * Otherwise its channel timeout is cancelled, it is marked loaded, and its ads are stored
     * under its key; they are delivered through onLoadSuccess only when isWhenSuccessCanReadyToOut
     * allows.
     */
    @Override
    public void adapterDidLoadNativeAdSuccessAd(WMAdBaseAdapter adapter, AdStrategy adStrategy, List nativeADDataList) {
        WMLogUtil.i("adapterDidLoadNativeAdSuccessAd() called with: strategy = [" + adStrategy.getName() + "] " + biddingDisabled);
        if (biddingDisabled) {
            // A null waterfallList lets every strategy through.
            if (!(null == waterfallList || waterfallList.contains(adStrategy))) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
                return;
            }
            loadHandler.removeMessages(2000, adStrategy);
            adStrategy.setLoadSuccess(true);
            // A reuse strategy whose result was awaited in flight clears that flag here and waits
            // instead of delivering; a preload strategy still in flight clears its in-flight flag
            // and also waits.
            if (adStrategy.isReuse()) {
                if (adStrategy.isReuseLoading()) {
                    adStrategy.setReuseLoading(false);
                    return;
                }
            } else if (adStrategy.isPreload()) {
                PreloadController.PreloadListener preloadListener = this.readyListener;
                if (null != preloadListener) {
                    preloadListener.onPreloadFinished(adStrategy);
                }
                if (adStrategy.isPreloading()) {
                    adStrategy.setPreloading(false);
                    return;
                }
            }
            if (adapter != null) {
                adStrategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
            }
            // Storing before the gate keeps the ads readable by getNativeAdList and getAdInfoList
            // even when delivery is held back.
            if (null != this.adDataMap)
                this.adDataMap.put(adStrategy.getStrategyKey(), nativeADDataList);

            // When the gate refuses, nothing more happens here. The strategy can still be
            // delivered later through the fallback in adapterDidFailToLoadAd or the total-timeout
            // handler.
            if (!isWhenSuccessCanReadyToOut(strategyGroup, adStrategy)) return;

            onLoadSuccess(adapter, adStrategy, nativeADDataList);
        } else {
            PreloadController.PreloadListener preloadListener = this.readyListener;
            if (null != preloadListener) {
                preloadListener.onPreloadSuccess(adStrategy, adapter);
            }
        }

    }

    /**
     * Sends a "click" point with the strategy's load id, offer id, currency coefficient, exchange
     * rate when present, active id and platform request id.
     */
    @Override
    public void adapterDidAdClick(final WMAdBaseAdapter adapter, final AdStrategy adStrategy, final String offerId) {
        PointReporter.report("click", request, adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object data) {
                if (data instanceof PointEntityWind) {
                    ((PointEntityWind) data).setLoad_id(adStrategy.getLoadId());
                    ((PointEntityWind) data).setOffer_id(offerId);
                    ((PointEntityWind) data).setCurrency_coefficient(String.valueOf(adStrategy.getCurrencyCoefficient()));
                    Float rate = adStrategy.getExchangeRate();
                    if (null != rate) {
                        ((PointEntityWind) data).setExchange_rate(String.valueOf(rate));
                    }
                    ((PointEntityWind) data).getOptions().put("active_id", ActiveIdProvider.getInstance().getActiveId());
                    putPlatformRequestId(adapter, (PointEntityWind) data);
                }
            }
        });
    }

    /**
     * Handles a failed load. In the waterfall phase it reports and records the failure, then
     * either delivers a ready fallback strategy or, when every waterfall strategy has failed while
     * the load is in progress, ends the load with no fill. In the bidding phase it only forwards
     * the failure to the bidding or preload listener and to the source status listener.
     */
    @Override
    public void adapterDidFailToLoadAd(WMAdBaseAdapter adapter, AdStrategy adStrategy, WMAdapterError adapterError) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + adStrategy.getName() + "], error = [" + adapterError + "]");
        if (biddingDisabled) {
            // 上报load失败
            WMAdSourceStatusListener statusListener = getSourceStatusListener();
            // The source status listener hears of a failure at most once per strategy, only after
            // the strategy's load was started, and never for the channel timeout code.
            if (statusListener != null && adStrategy.isSourceLoadStarted() && !adStrategy.isSourceResultNotified() && adapterError.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                adStrategy.setSourceResultNotified(true);
                AdInfo adInfo = new AdInfo(adStrategy);
                adInfo.fillData(request);
                statusListener.onAdSourceLoadFailed(adInfo, adapterError);
            }
            // The error point is sent only for the first failure, before setLoadFailed marks the
            // strategy as failed.
            if (!adStrategy.isLoadFailed()) {
                reportErrorEvent(adStrategy, "ready", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
            }
            // The reports above also go out for a strategy outside waterfallList; only the state
            // changes below are skipped for it.
            if (!(null == waterfallList || waterfallList.contains(adStrategy))) {
                WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
                return;
            }
            loadHandler.removeMessages(2000, adStrategy);
            // Errors are keyed by name and placement id, so a repeated failure of the same
            // strategy overwrites its entry instead of adding one.
            adapterErrors.put(adStrategy.getName() + "-" + adStrategy.getPlacementId(), adapterError);
            adStrategy.setLoadFailed(true, adapterError);
            if (adStrategy.isReuse()) {
                if (adStrategy.isReuseLoading()) {
                    adStrategy.setReuseLoading(false);
                    return;
                }
            } else if (adStrategy.isPreload()) {
                PreloadController.PreloadListener preloadListener = this.readyListener;
                if (null != preloadListener) {
                    preloadListener.onPreloadFinished(adStrategy);
                }
                if (adStrategy.isPreloading()) {
                    adStrategy.setPreloading(false);
                    return;
                }
            }
            // findWhenFailReadyToOut may name another strategy whose adapter already holds ads.
            // That strategy is delivered through adapterDidLoadNativeAdSuccessAd, at most 10 times
            // per loadAd because of retryCount.
            AdStrategy nextAdStrategy = findWhenFailReadyToOut(strategyGroup, adStrategy);
            if (null != nextAdStrategy) {
                final WMAdBaseAdapter adAdapter = getAdapter(nextAdStrategy);
                if (null != adAdapter && null != adAdapter.getNativeAdDataList() && adAdapter.getNativeAdDataList().size() > 0 && retryCount < 10) {
                    adapterDidLoadNativeAdSuccessAd(adAdapter, nextAdStrategy, adAdapter.getNativeAdDataList());
                    retryCount++;
                    return;
                }
            }
            // The manager learns of the failure only when no fallback strategy was delivered.
            if (null != strategyGroup)
                strategyGroup.onStrategyLoadFailed(adStrategy);

            // The load fails with no fill when the number of recorded errors equals the waterfall
            // size; for example, three strategies whose keys A-p1, B-p2 and C-p3 are all recorded.
            // The Loading check keeps a load that already ended from failing again.
            if (adapterErrors.keySet().size() == waterfallList.size() && adStatus == AdStatus.AdStatusLoading) {
                resetLoadState();
                // removeMessages(2000) without an object cancels the channel timeouts of all
                // strategies at once.
                loadHandler.removeMessages(2000);
                resetTimeout(loadHandler);
                reportFailure(WindMillError.ERROR_AD_NO_FILL.copy(), adStrategy, null);
            }
        } else {
            // Bidding strategies notify the bidding listener and preload strategies notify the
            // preload listener; while bidding is still under way, no waterfall bookkeeping
            // happens.
            if (adStrategy.isBidding()) {
                StrategyManager.BiddingListener biddingListener = this.biddingListener;
                if (null != biddingListener) {
                    biddingListener.onBiddingFailed(adStrategy, adapterError);
                }
            } else if (adStrategy.isPreload()) {
                PreloadController.PreloadListener preloadListener = this.readyListener;
                if (null != preloadListener) {
                    preloadListener.onPreloadFail(adStrategy, adapterError, "ready");
                }
            }
            // 上报load失败
            WMAdSourceStatusListener statusListener = getSourceStatusListener();
            if (statusListener != null && adStrategy.isSourceLoadStarted() && !adStrategy.isSourceResultNotified() && adapterError.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                adStrategy.setSourceResultNotified(true);
                AdInfo adInfo = new AdInfo(adStrategy);
                adInfo.fillData(request);
                statusListener.onAdSourceLoadFailed(adInfo, adapterError);
            }
        }
    }

    /**
     * Sends an error point with scene "play" and the adapter's error codes and message; the load
     * state is not touched.
     */
    @Override
    public void adapterDidFailToPlayingAd(WMAdBaseAdapter adapter, AdStrategy adStrategy, WMAdapterError adapterError) {
        try {
            WMLogUtil.d(WMLogUtil.TAG, "adapterDidFailToPlayingAd() called with: strategy = [" + adStrategy.getName() + "] " + adapterError.toString());
            WindMillError playError = WindMillError.ERROR_AD_PLAY.copy();
            Map<String, WMAdapterError> errorMap = new HashMap<>();
            errorMap.put(adStrategy.getName(), adapterError);
            playError.setMessage(JSONSerializer.Serialize(errorMap));
            reportErrorEvent(adStrategy, "play", adapterError.getErrorCode(), adapterError.getExternalErrorCode(), adapterError.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an adapter's report that its ads are ready. The source status listener hears of the
     * success at most once per started strategy, and "ready" points with the ad count, the phase
     * and the bid waterfall's load model are sent. Unlike adapterDidLoadNativeAdSuccessAd, it
     * neither stores nor delivers ads.
     */
    @Override
    public void adapterDidLoadNativeAdReady(WMAdBaseAdapter adapter, final AdStrategy adStrategy, final List nativeAdDataList) {
        try {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadNativeAdReady() called with: strategy = [" + adStrategy.getName() + "] ");
            // 上报load成功
            WMAdSourceStatusListener statusListener = getSourceStatusListener();
            if (statusListener != null && adStrategy.isSourceLoadStarted() && !adStrategy.isSourceResultNotified()) {
                adStrategy.setSourceResultNotified(true);
                AdInfo adInfo = new AdInfo(adStrategy);
                adInfo.fillData(request);
                statusListener.onAdSourceLoadSuccess(adInfo);
            }

            PointReporter.report("ready", request, adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
                @Override
                public void onAddExtra(Object data) {
                    if (data instanceof PointEntityWind) {
                        ((PointEntityWind) data).setLoad_id(adStrategy.getLoadId());
                        ((PointEntityWind) data).setAd_cnt(String.valueOf(nativeAdDataList.size()));
                        ((PointEntityWind) data).setExecution_scene(biddingDisabled ? "0" : "1");
                        if (null != bidWaterfall) {
                            ((PointEntityWind) data).setLoad_model(String.valueOf(bidWaterfall.loadModel));
                            ((PointEntityWind) data).setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                        }
                        putPlatformRequestId(adapter, (PointEntityWind) data);
                    }
                }
            });
            AdEventReporter.getInstance().report(AdEventReporter.TYPE_READY, request.getPlacementId(), adStrategy, getRequestId(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a bid price on the strategy, as both price and bid price, and passes it to the
     * bidding listener. Once the bidding phase has ended that listener is gone, so the price is
     * only stored. A null strategy is ignored.
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, AdStrategy adStrategy, String bidPrice) {
        if (null != adStrategy) {
            WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + adStrategy.getName() + "], price = [" + bidPrice + "]");
            adStrategy.setPrice(bidPrice);
            adStrategy.setBidPrice(bidPrice);
            StrategyManager.BiddingListener listener = this.biddingListener;
            if (null != listener) {
                listener.onBiddingPrice(adStrategy, bidPrice);
            }
        }
    }

    /**
     * Sends a "landing_page_show" point with the strategy's load id and the offer id.
     */
    @Override
    public void adapterDidShowLangPageAd(WMAdBaseAdapter adapter, final AdStrategy adStrategy, final String offerId) {
        WMLogUtil.i(WMLogUtil.TAG, "adapterDidShowLangPageAd() called with: strategy = [" + adStrategy.getName() + "]");

        PointReporter.report("landing_page_show", request, adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object data) {
                if (data instanceof PointEntityWind) {
                    ((PointEntityWind) data).setLoad_id(adStrategy.getLoadId());
                    ((PointEntityWind) data).setOffer_id(offerId);
                }
            }
        });
    }

    /**
     * Callbacks for the developer. Both load callbacks arrive only for loads that are not
     * automatic, and failure arrives at most once per load through handleLoadFailure.
     */
    public interface NativeAdListener {
        /**
         * 广告加载成功回调
         */
        void onVideoAdLoadSuccess(List<WMNativeAdData> list, String placementId);

        /**
         * Called through postToMain with the error chosen by loadAd, the timeout handler, the
         * no-fill check or the strategy manager's failure.
         */
        void onVideoAdLoadFail(WindMillError error, String placementId);

        /**
         * Fired by adapterDidStartPlayingAd when the playing offer matches the first ad from
         * getNativeAdList, at most once per strategy.
         */
        void onNativeAdFirstPlay();
    }
}
