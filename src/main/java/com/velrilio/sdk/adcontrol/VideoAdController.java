/*
 * Runs the load-and-show cycle of video ads for one placement. loadAd first checks for a ready ad
 * that is still within its validity window. Otherwise it filters the request, and
 * startLoad/internalLoadAd hand it to a StrategyManager. That manager calls back into the
 * controller to bid, preload or load each channel strategy through adapters. Adapter callbacks
 * update per-strategy flags, strategyMap (the successfully loaded strategies) and adStatus, while
 * a Handler on the SDK looper enforces per-channel and total load timeouts. showAd picks the first
 * usable loaded strategy; the play, click, reward and close callbacks then send tracking points
 * and server records and forward events to VideoPlayListener, mostly on the main thread.
 */
package com.velrilio.sdk.adcontrol;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowInsets;

import com.czhj.sdk.common.ClientMetadata;
import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.models.AdEventLog;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.models.WMFilter;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.reward.WMRewardInfo;
import com.velrilio.sdk.strategy.AdEventReporter;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.BidWaterfall;
import com.velrilio.sdk.strategy.FilterUtil;
import com.velrilio.sdk.strategy.FrequencyManager;
import com.velrilio.sdk.strategy.HttpRequester;
import com.velrilio.sdk.strategy.PreloadController;
import com.velrilio.sdk.strategy.StrategyManager;
import com.velrilio.sdk.strategy.WMSdkConfig;
import com.velrilio.sdk.utils.AdapterPool;
import com.velrilio.sdk.utils.AdapterResolver;
import com.velrilio.sdk.utils.PointReporter;
import com.velrilio.sdk.utils.url.UrlUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared in this class, such as adStatus, waterfallList, strategyMap,
 * adapterErrors, strategyGroup, bidWaterfall, notified, loaded, biddingDisabled and callbackReady,
 * are inherited from BaseAdController. As a WMAdConnector, this controller receives every
 * adapter's load, play, click, reward and close events, and the bidding and preload results as
 * well.
 */
public class VideoAdController extends BaseAdController implements WMAdConnector {

    /**
     * Static, so all controllers of this type share one executor. scheduleLoadStep creates a new
     * pool whenever the reference is null, its referent has been cleared by the garbage collector,
     * or the pool has been shut down.
     */
    private static WeakReference<ExecutorService> executorRef;
    /**
     * Per-channel load timeout in milliseconds, used by loadAdapter only when a strategy's own
     * load timeout is 0. Here it is 15 * 1000 = 15000 ms.
     */
    private long loadTimeout = 15 * 1000;//给个默认值
    /**
     * Set by the first reward callback of a load and cleared by startLoad. It lets the server
     * reward post happen once per load. reportShow reads it too, so a reward that arrives before
     * the show response is still posted once that response comes back.
     */
    private boolean rewardGiven;
    /**
     * Cleared on every loadAd; when it is true at play start, adapterDidStartPlayingAd also logs
     * event 600 before event 700.
     */
    private boolean startEventPending = false;
    /**
     * Null only if creating the handler threw in the constructor. It carries message 2000
     * (per-channel timeout, with the strategy as obj), 1000/1001 (total load timeout) and
     * 1003/1004 (timeout staging).
     */
    private Handler loadHandler;
    /**
     * A fresh UUID is assigned for each load in internalLoadAd. Tracking points and the scene
     * callback are keyed by it; the show/reward record cache by the shown strategy's load id.
     */
    private String loadId = "";
    /**
     * Both scene fields come from the "scene_id" and "scene_desc" show params and are attached to
     * the vopen, start, click, close and reward points. They keep their values from the last show
     * that passed params.
     */
    private String sceneId;
    private String sceneDesc;
    /**
     * Both listeners are nulled by destroy, which is why every call site checks them for null,
     * including inside posted runnables that may run after destroy.
     */
    private LoadListener loadListener;
    private VideoPlayListener playListener;
    /**
     * Fixed at construction from the first request. Load and play callbacks keep reporting this
     * value even after later requests replace `request`.
     */
    private final String placementId;
    /**
     * Wall-clock milliseconds at which the last load became ready, or 0. It is reset to 0 by
     * startLoad, by show, by close and by a no-fill result. loadAd treats a ready ad as reusable
     * only while now - readyTime < readyExpired, so a value of 0 is never reusable.
     */
    private long readyTime;
    private String tag = "WMVideoAdController";
    /**
     * Set by adapterPreloadAd for the running load and cleared at the start of each
     * internalLoadAd. The success and failure callbacks report preload results to it.
     */
    private PreloadController.PreloadListener preloadListener;
    /**
     * Set by adapterLoadBiddingPrice and dropped once the strategy manager reports success or
     * failure. While set, bid prices and bid failures are forwarded to it.
     */
    private StrategyManager.BiddingListener biddingListener;
    /**
     * Created only when an ad with style 4 is shown. It can cut off a close in adapterDidCloseAd,
     * and it receives the click and download-click events.
     */
    private SceneCallback sceneCallback = null;

    /**
     * Finds the first strategy in waterfall order that can be shown and passes it to
     * showCallback.onReady; in every other case exactly one onError is delivered. Each
     * ready-but-unusable strategy it skips gets a "play" error report.
     */
    public void setViewCallback(ShowCallback showCallback) {
        // The checks run in a fixed order: status must be ready, the waterfall must be non-empty,
        // and at least one strategy must have loaded. Each failed check gives one error and stops.
        if (adStatus != AdStatus.AdStatusReady) {
            WMLogUtil.e("adStatus not ready " + " is " + adStatus);
            if (showCallback != null) {
                showCallback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        if (waterfallList.isEmpty()) {
            WMLogUtil.e("strategies is empty");
            if (showCallback != null) {
                showCallback.onError(WindMillError.ERROR_NULL_STRATEGY);
            }
            return;
        }
        if (strategyMap.isEmpty()) {
            WMLogUtil.e("readyList is empty");
            if (showCallback != null) {
                showCallback.onError(WindMillError.ERROR_AD_NOT_READY);
            }
            return;
        }
        WindMillError windMillError = null;
        // Strategies are tried in waterfall order, and only those present in strategyMap count.
        // windMillError is overwritten on every pass, so after the loop it holds the filter result
        // of the last strategy in the waterfall, whether or not that strategy had loaded.
        for (AdStrategy strategy : waterfallList) {
            AdInteractListener interactListener = getInteractListener();
            windMillError = FilterUtil.checkFilter(strategy, interactListener != null ? interactListener.getFilter() : null);
            if (strategyMap.containsValue(strategy)) {
                WindMillError playError;
                // A loaded strategy is shown only if it is unexpired, passes the filter and has a
                // ready adapter. Otherwise its play error is chosen like this: adapter not ready
                // when it is unexpired and passes the filter; the filter error when the filter
                // fails (even if it is also expired); the expired error in the remaining case.
                if (!strategy.isExpired() && windMillError == null) {
                    WMAdBaseAdapter adapter = getAdapter(strategy);
                    if (adapter != null && adapter.isReady(strategy)) {
                        WMLogUtil.i(WMLogUtil.TAG, "getReadyAdapter" + " isReady true " + strategy.getName() + " load Id " + loadId);
                        // If showCallback is null, a ready adapter is skipped without any report
                        // and the loop moves on to the next strategy.
                        if (showCallback != null) {
                            showCallback.onReady(adapter, strategy);
                            return;
                        }
                        continue;
                    }
                    playError = WindMillError.ERROR_AD_PLAY_NETWORK_NOT_READY;
                } else if (windMillError != null) {
                    playError = windMillError;
                } else {
                    playError = WindMillError.ERROR_AD_PLAY_NETWORK_EXPIRED;
                }
                reportErrorEvent(strategy, "play", playError.getErrorCode(), "", playError.getMessage());
            }
        }

        // Example: with waterfall A, B, C where C fails the filter and A and B are expired,
        // onError gets C's filter error. If C passes the filter, the caller gets
        // ERROR_AD_NOT_READY.
        if (showCallback != null) {
            if (windMillError != null) {
                showCallback.onError(windMillError);
            } else {
                showCallback.onError(WindMillError.ERROR_AD_NOT_READY);
            }

        }
    }

    /**
     * Builds empty collections before anything else, so the later load and show code can call
     * isEmpty, clear and put on them without null checks. readyTime starts at 0, so no ad counts
     * as reusable until a load succeeds.
     */
    public VideoAdController(WindMillAdRequest request, LoadListener loadListener, VideoPlayListener playListener) {

        this.loadListener = loadListener;
        this.playListener = playListener;
        this.waterfallList = new ArrayList<>();
        this.strategyMap = new HashMap<>();
        this.adapterErrors = new HashMap<String, WMAdapterError>();
        this.request = request;
        this.placementId = request.getPlacementId();
        this.readyTime = 0;
        try {
            // The handler runs on the SDK's own looper, so every timeout and stage message is
            // processed on that single thread. If creating it throws, loadHandler stays null and
            // any later use of it will fail.
            loadHandler = new Handler(WindMillAd.sharedAds().getTobidHandlerLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Codes 1000 and 1001 are handled the same way, as the total load timeout.
                    // 2000 is the per-channel timeout that loadAdapter posts with the strategy as
                    // obj.
                    switch (msg.what) {
                        case 1000:
                        case 1001:
                            WMLogUtil.e("----loadAd---动态总超时---" + "超时阶段：" + VideoAdController.this.timeoutStage + "  thread:：" + Thread.currentThread() + " loadId：" + loadId);
                            // Read before resetTimeout runs; this copy is the stage later passed
                            // to reportLoadError.
                            String timeoutStage = VideoAdController.this.timeoutStage;
                            resetTimeout(loadHandler);
                            // If the load has already turned ready or failed, the timeout only
                            // clears timers and reports nothing.
                            if (adStatus == AdStatus.AdStatusLoading) {
                                WMLogUtil.e("-----loadAd--Timeout----" + loadId);
                                handleStrategyResult(strategyGroup);

                                // Before giving up, the handler looks for a strategy whose result
                                // can still be used; timeout state 1 marks that it was chosen by
                                // the timeout path.
                                AdStrategy reuseAdStrategy = selectReusableStrategy();

                                if (null != reuseAdStrategy) {
                                    //拿到一个可复用的
                                    reuseAdStrategy.setTimeoutState(1);
                                    // Client-bid strategies with bid load type 1 are loaded again
                                    // through adapterInitAndLoad, and a true result means a
                                    // success was delivered. Type 0 counts only if the strategy
                                    // already loaded. Other strategies count if a preload
                                    // finished, or if the adapter itself already loaded; that last
                                    // case calls notifyLoadSuccess directly, without the waterfall
                                    // checks in adapterDidLoadAdSuccessAd.
                                    if (reuseAdStrategy.getBidType() == AdStrategy.BID_TYPE_CLIENT) {
                                        if (reuseAdStrategy.getBidLoadType() == 1) {
                                            if (adapterInitAndLoad(reuseAdStrategy)) return;
                                        } else if (reuseAdStrategy.getBidLoadType() == 0) {
                                            if (reuseAdStrategy.isLoadSuccess()) {
                                                adapterDidLoadAdSuccessAd(getAdapter(reuseAdStrategy), reuseAdStrategy);
                                                return;
                                            }
                                        }
                                    } else {
                                        if (reuseAdStrategy.isPreload()) {
                                            if (reuseAdStrategy.isLoadSuccess()) {
                                                reuseAdStrategy.setPreloading(false);
                                                adapterDidLoadAdSuccessAd(getAdapter(reuseAdStrategy), reuseAdStrategy);
                                                return;
                                            }
                                        } else {
                                            WMAdBaseAdapter adapter = getAdapter(reuseAdStrategy);
                                            if (adapter != null && adapter.isLoadSuccess()) {
                                                notifyLoadSuccess(adapter, reuseAdStrategy);
                                                return;
                                            }

                                        }
                                    }
                                }
                                // No reusable result was found: strategy loading is closed, loss
                                // reports go out for the waterfall, load state is reset, and a
                                // time-out error with the captured stage is reported.
                                if (strategyGroup != null) {
                                    strategyGroup.finishLoading();
                                }
                                reportTimeoutLoss(request, waterfallList, loadId);
                                resetLoadState();
                                reportLoadError(WindMillError.ERROR_LOAD_AD_TIME_OUT, null, timeoutStage);

                            }
                            break;
                        // arg1 carries the total timeout in ms: 1003 arms the first stage of
                        // the load timeout and 1004 swaps in the second stage.
                        case 1003:
                            startFirstStageTimeout(loadHandler, msg.arg1);
                            break;
                        case 1004:
                            startSecondStageTimeout(loadHandler, msg.arg1);
                            break;
                        // Per-channel timeout: it is treated as a channel load failure with no
                        // adapter. adapterDidFailToLoadAd leaves out this error code from the
                        // source-status failure callback. Any Throwable is caught, so the handler
                        // keeps running.
                        case 2000:
                            try {
                                Object obj = msg.obj;
                                if (obj instanceof AdStrategy) {
                                    AdStrategy strategy = (AdStrategy) obj;
                                    WindMillError windMillError = WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT;
                                    WMAdapterError error = new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage());
                                    adapterDidFailToLoadAd(null, strategy, error);
                                }
                            } catch (Throwable e) {
                                WMLogUtil.e("loadAd strategy name" + e.getMessage());
                            }

                            break;
                    }
                }
            };
        } catch (Exception e) {
        }

    }


    /**
     * hb selects the bidding listener; otherwise the preload listener gets the failure with stage
     * "ready". If the chosen listener is null, the failure is dropped.
     */
    private void notifyPreloadResult(boolean hb, AdStrategy strategy, WMAdapterError windError) {
        if (hb) {
            if (biddingListener != null) {
                biddingListener.onBiddingFailed(strategy, windError);
            }
        } else {
            if (preloadListener != null) {
                preloadListener.onPreloadFail(strategy, windError, "ready");
            }
        }
    }

    /**
     * Assigns a fresh load id, resets the per-load bidding and preload state, then starts the
     * strategy manager. Its callbacks drive each strategy either directly or through the thread
     * pool.
     */
    private void internalLoadAd(final WindMillAdRequest newRequest) {

        // this.request still refers to the previous request at this point, so the id kept here is
        // the earlier load's id, not newRequest's.
        if (!TextUtils.isEmpty(this.request.getLoadId())) {
            this.request.orginLoadId = this.request.getLoadId();
        }

        // The new id is stamped on the request here, and on strategies and the request again when
        // each adapter starts, so the points and server records of one load share it.
        this.loadId = UUID.randomUUID().toString();
        this.request = newRequest;
        this.request.setLoadId(loadId);
        // While biddingDisabled is false, adapter results go only to the bidding or preload
        // listeners. Once onStrategySuccess or onStrategyFail sets it true, they go through the
        // waterfall logic instead.
        biddingDisabled = false;
        preloadListener = null;
        callbackReady = false;
        WMLogUtil.i("internalLoadAd loadStrategies" + " loadId " + loadId);

        // The strategy manager and its callback are created once and reused for later loads. The
        // callback reads controller fields live, but newRequest is captured from the first call
        // only.
        if (strategyGroup == null) {
            strategyGroup = new StrategyManager(this, new StrategyManager.StrategyCallback() {
                // Ends the bidding phase. If a ready result was already delivered (callbackReady),
                // nothing more happens; otherwise load state is reset, the strategies are
                // classified, and the failure is reported as the load error.
                @Override
                public void onStrategyFail(WindMillError windMillError, String s, List<AdStrategy> strategies) {
                    WMLogUtil.i(tag + "------onStrategyFail " + (strategies != null ? strategies.size() : 0));
                    biddingDisabled = true;
                    if (biddingListener != null) {
                        biddingListener = null;
                    }
                    if (callbackReady) return;
                    resetLoadState();
                    classifyStrategies(strategies, newRequest);
                    reportLoadError(windMillError, null, null);
                }

                // Ends the bidding phase and installs the final waterfall. Later success and
                // failure callbacks ignore any strategy that is not in this list.
                @Override
                public void onStrategySuccess(List<AdStrategy> strategies, BidWaterfall bidWaterfall) {
                    WMLogUtil.i(tag + "-------onStrategySuccess-");
                    biddingDisabled = true;
                    if (biddingListener != null) {
                        biddingListener = null;
                    }

                    waterfallList = strategies;
                    VideoAdController.this.bidWaterfall = bidWaterfall;
                }

                // Channels that need initialization are loaded on the thread pool with stage 1,
                // which comes back through onStrategyResult; others fetch a price on the calling
                // thread.
                @Override
                public void adapterPreloadAd(AdStrategy strategy, PreloadController.PreloadListener listener) {
                    // autoLoad copies whether this load came from an auto refresh, so adapters
                    // can see it.
                    strategy.autoLoad = notified;
                    WMLogUtil.i(tag + "-------adapterPreloadAd-");
                    preloadListener = listener;
                    if (isNeedInitChannel(strategy)) {
                        scheduleLoadStep(1, strategy);
                    } else {
                        loadBiddingPrice(strategy, false);
                    }

                }

                // Same routing as the preload path, but with stage 2 and the header-bidding flag
                // set, so results go to biddingListener.
                @Override
                public void adapterLoadBiddingPrice(AdStrategy strategy, StrategyManager.BiddingListener listener) {
                    WMLogUtil.i(tag + "-------adapterLoadBiddingPrice-");
                    strategy.autoLoad = notified;
                    biddingListener = listener;
                    if (isNeedInitChannel(strategy)) {
                        scheduleLoadStep(2, strategy);
                    } else {
                        loadBiddingPrice(strategy, true);
                    }

                }

                // Called synchronously: it returns the channel's bid token map from buildBidInfo,
                // or null.
                @Override
                public Map<String, String> adapterLoadBiddingParameter(AdStrategy strategy) {
                    strategy.autoLoad = notified;
                    if (WMLogUtil.isEnableLog) {
                        WMLogUtil.i(tag + "-----adapterLoadBiddingParameter--" + strategy.getName());
                    }

                    return buildBidInfo(strategy);
                }

                // A strategy rejected by the filter is treated as a load failure carrying the
                // filter's own error code and message.
                @Override
                public void adapterLoadNoPassFilter(AdStrategy strategy, WindMillError windMillError) {
                    WMLogUtil.i(tag + "-------adapterLoadNoPassFilter--");
                    adapterDidFailToLoadAd(null, strategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()));
                }

                // Preload strategies are not loaded again; checkLoadStatusInternal replays their
                // stored result, or waits if they are still loading. Others load at once or
                // through stage 3 when the channel needs initialization.
                @Override
                public void adapterLoadPassFilter(AdStrategy strategy) {
                    strategy.autoLoad = notified;
                    if (WMLogUtil.isEnableLog) {
                        WMLogUtil.i(tag + "---adapterLoadPassFilter: " + strategy.getName() + " id: " + strategy.getPlacementId() + strategy.isPreload() + " " + isNeedInitChannel(strategy));
                    }
                    if (strategy.isPreload()) {
                        checkLoadStatusInternal(strategy);
                    }else{

                        if(isNeedInitChannel(strategy)){
                            scheduleLoadStep(3, strategy);
                        }else{
                            adapterInitAndLoad(strategy);

                        }



                    }
                }

                // Backup strategies that are reuse or preload strategies also only replay their
                // stored result.
                @Override
                public void adapterLoadPassFilterBackup(AdStrategy strategy) {
                    strategy.autoLoad = notified;
                    if (WMLogUtil.isEnableLog) {
                        WMLogUtil.i(tag + "-------adapterLoadPassFilterBackup--: " + strategy.getName());
                    }
                    if (strategy.isReuse() || strategy.isPreload()) {
                        //考虑复用
                        checkLoadStatusInternal(strategy);
                    }
                    else {
                        if (isNeedInitChannel(strategy)) {
                            scheduleLoadStep(3, strategy);
                        } else {
                            adapterInitAndLoad(strategy);

                        }
                    }
                }

            });
        }
        // Passing loadHandler lets the strategy manager post its stage and timeout messages to this
        // controller's looper.
        strategyGroup.loadStrategies(this.request, this, loadHandler);
    }

    /**
     * Hands a staged step (1, 2 or 3) to the shared pool together with the current request; the
     * result returns through onStrategyResult. Exceptions are swallowed here.
     */
    private void scheduleLoadStep(int stage, AdStrategy strategy) {
        try {
            WeakReference<ExecutorService> reference = executorRef;
            if (reference != null && reference.get() != null && !executorRef.get().isShutdown()) {
                if (executorRef.get().isShutdown()) {
                    executorRef = new WeakReference<>(createThreadPool("tobid_video"));
                }
            } else {
                executorRef = new WeakReference<>(createThreadPool("tobid_video"));
            }
            runInThreadPool(executorRef.get(), stage, strategy, request);
        } catch (Exception e) {
        }
    }

    /**
     * notify loadAd fail
     */
    private void notifyLoadFail(WindMillError windError) {
        // Delivers at most one failure per load, because loaded is set true first. Manual loads
        // are posted to the main thread; refresh loads call the auto-load listener on the current
        // thread.
        if (windError != null) {
            WMLogUtil.i("---LoadFail--mIsAutoLoad " + loaded + windError.getErrorCode() + " " + windError.getMessage());
        }
        if (!loaded) {
            loaded = true;
            // The `!notified` test is what sends manual loads this way. If loadHandler is null and
            // the load is not a refresh, no listener is called at all.
            if (loadHandler != null && !notified) {
                // For the loading-in-progress and load-interval errors, loaded is set back to
                // false and the timers are left running, so a later result can still be delivered.
                // For every other error the timeouts are cleared.
                if (windError != null && windError.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_LOADING.getErrorCode() || (windError != null && windError.getErrorCode() == WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL.getErrorCode())) {
                    loaded = false;
                } else {
                    resetTimeout(loadHandler);
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (loadListener != null) {
                            loadListener.onVideoAdLoadFail(windError, placementId);
                        }
                    }
                });
            } else if (notified) {
                if (autoLoadListener != null) {
                    autoLoadListener.onAutoAdLoadFail(windError, placementId);
                }
            }
        }
    }

    /**
     * Reports the failure point, with the current waterfall if there is one, then notifies. Both
     * run in one try, so an exception in reporting skips the notification.
     */
    private void reportLoadError(WindMillError windMillError, AdStrategy strategy, String timeoutStage) {
        Waterfall waterfall = null;
        try {
            if (strategyGroup != null) {
                waterfall = strategyGroup.getWaterfall();
            }
            reportCallbackError(strategy, waterfall, loadId, request, windMillError, timeoutStage);
            notifyLoadFail(windMillError);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only for ad type 1 with a request. Nothing is posted when the show URL or the JSON body
     * is empty. The body gets thirdTransId when the adapter has one.
     */
    private void reportShow(final ReportInfo show, final AdStrategy strategy, final WMAdBaseAdapter adapter) {
        if (show != null && request != null && request.getAdType() == 1) {
            try {
                JSONObject json = show.getBody();
                String url = UrlUtil.buildShowUrl(request, strategy.getLoadId(), show.getShowUrl());
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                String obj = "";
                if (json != null) {
                    String transId = getTransId(adapter);
                    if (!TextUtils.isEmpty(transId)) {
                        json.put("thirdTransId", transId);
                    }
                    obj = json.toString();
                }
                if (TextUtils.isEmpty(obj)) {
                    return;
                }
                // A URL with no '?' gets '?' plus the server query string; one that already has a
                // query gets '&' plus it.
                if (url.indexOf('?') == -1) {
                    url = url + '?' + WMSdkConfig.getServerQueryString();
                } else {
                    url = url + '&' + WMSdkConfig.getServerQueryString();
                }
                PointReporter.report("server_show_request", request, strategy, strategyGroup,
                        ob -> setPlayInfo(ob));
                HttpRequester.post(url, obj, 1, show.getTimeout(), request, new HttpRequester.ResponseCallback() {
                    @Override
                    public void onSuccess() {
                        WMLogUtil.d("WMJsonRequest------------onSuccess");
                        PointReporter.report("server_show_response", request, strategy, strategyGroup,
                                ob -> reportSuccess(ob));
                        // Show state 1 is set on both success and error. Together with
                        // rewardGiven, this makes a reward that came before the show response get
                        // posted only after it.
                        show.setShowState(1);
                        if (rewardGiven) {
                            reportRewardInternal(show, strategy, adapter);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        WMLogUtil.d("WMJsonRequest------------onErrorResponse:" + volleyError.toString());
                        PointReporter.report("server_show_response", request, strategy, strategyGroup,
                                ob -> reportFailure(volleyError, ob));
                        show.setShowState(1);
                        if (rewardGiven) {
                            reportRewardInternal(show, strategy, adapter);
                        }
                    }

                    private void reportSuccess(Object ob) {
                        if (ob instanceof PointEntityWind) {
                            PointEntityWind pointEntityWind = (PointEntityWind) ob;
                            pointEntityWind.setLoad_id(loadId);
                            Map<String, String> optionsMap = new HashMap<>();
                            optionsMap.put("result", "1");
                            pointEntityWind.setOptions(optionsMap);
                        }
                    }

                    private void reportFailure(VolleyError volleyError, Object ob) {
                        if (ob instanceof PointEntityWind) {
                            PointEntityWind pointEntityWind = (PointEntityWind) ob;
                            pointEntityWind.setLoad_id(loadId);
                            Map<String, String> optionsMap = new HashMap<>();
                            optionsMap.put("result", "0");
                            optionsMap.put("failure_reasons", volleyError.toString());
                            pointEntityWind.setOptions(optionsMap);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * execution_scene is "1" during the bidding/preload phase and "0" once biddingDisabled is
     * true; the same mapping is used in the load and ready points.
     */
    private void reportErrorEvent(AdStrategy strategy, String reportEvent, int errorCode, String externalCode, String message) {
        PointReporter.report("error", reportEvent, request, strategy, strategyGroup, errorCode, externalCode, message, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object ob) {
                if (ob instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) ob;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setExecution_scene(biddingDisabled ? "0" : "1");
                }
            }
        });
    }

    /**
     * Tags the point with the strategy's own load id, the load that fetched it, rather than the
     * controller's current id. It adds price, currency and waterfall details, and active_id only
     * for "start".
     */
    private void reportEvent(WMAdBaseAdapter adapter, String reportEvent, final AdStrategy strategy) {
        PointReporter.report(reportEvent, request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object ob) {
                if (ob instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) ob;
                    pointEntityWind.setLoad_id(strategy.getLoadId());
                    pointEntityWind.setScene_id(sceneId);
                    pointEntityWind.setScene_desc(sceneDesc);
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
                    if ("start".equals(reportEvent)) {
                        pointEntityWind.getOptions().put("active_id", ActiveIdProvider.getInstance().getActiveId());
                    }
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
    }

    /**
     * Tags the point with the current load id and replaces its options with an empty map;
     * setPlayInfo does the same for show requests.
     */
    private void setLoadInfo(Object ob) {
        if (ob instanceof PointEntityWind) {
            PointEntityWind pointEntityWind = (PointEntityWind) ob;
            pointEntityWind.setLoad_id(loadId);
            pointEntityWind.setOptions(new HashMap<String, String>());
        }
    }

    private void setPlayInfo(Object ob) {
        if (ob instanceof PointEntityWind) {
            PointEntityWind pointEntityWind = (PointEntityWind) ob;
            pointEntityWind.setLoad_id(loadId);
            pointEntityWind.setOptions(new HashMap<String, String>());
        }

    }

    /**
     * The privacy flags are inverted here: is_minor is "1" when the user is not an adult, and
     * is_unpersonalized is "1" when personalization is off.
     */
    private void reportLoadEvent(final AdStrategy strategy) {
        PointReporter.report("load", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object ob) {
                if (ob instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) ob;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setIs_out_sdk("1");
                    pointEntityWind.setExecution_scene(biddingDisabled ? "0" : "1");
                    if (bidWaterfall != null) {
                        pointEntityWind.setLoad_model(String.valueOf(bidWaterfall.loadModel));
                        pointEntityWind.setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                    }
                    Map<String, String> optionsMap = new HashMap<>();
                    String is_minor = PrivacyConfig.getInstance().isAdult() ? "0" : "1";
                    optionsMap.put("is_minor", is_minor);
                    String is_unpersonalized = PrivacyConfig.getInstance().isPersonalized() ? "0" : "1";
                    optionsMap.put("is_unpersonalized", is_unpersonalized);
                    optionsMap.put("active_id", ActiveIdProvider.getInstance().getActiveId());
                    pointEntityWind.setOptions(optionsMap);
                }
            }
        });
    }

    /**
     * notified and loaded are set before filtering so that any filter failure below is delivered
     * once, through the right listener.
     */
    private void loadWithFilter(WindMillAdRequest newRequest, final boolean isRefresh) {
        FilterResult result = checkRequestFilter(isRefresh, newRequest);
        notified = isRefresh;
        loaded = false;
        WindMillError filterError;
        switch (result) {
            case WindFilterKeepGoing:
                WMLogUtil.i("WindFilterKeepGoing");
                startLoad(newRequest, isRefresh);
                break;
            case WindFilterInit:
                WMLogUtil.e("WindFilterInit");
                // Init failures are split by app id: an empty app id means the SDK was never
                // initialized, otherwise initialization failed.
                filterError = TextUtils.isEmpty(WindMillAd.mAppId) ? WindMillError.ERROR_NOT_INIT : WindMillError.ERROR_INIT_EXCEPTION;
                notifyLoadFail(filterError);
                break;
            case WindFilterParameter:
                WMLogUtil.e("WindFilterParameter");
                filterError = WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY;
                notifyLoadFail(filterError);
                break;
            case WindFilterGdpr:
                WMLogUtil.e("WindFilterGdpr");
                filterError = WindMillError.ERROR_GDPR_DENIED;
                notifyLoadFail(filterError);
                break;
            case WindFilterLoadingBreak:
                WMLogUtil.e("WindFilterLoadingBreak");
                filterError = WindMillError.ERROR_AD_LOAD_FAIL_LOADING;
                notifyLoadFail(filterError);
                break;
            case WindFilterLoadInterval:
                WMLogUtil.e("WindFilterLoadInterval");
                filterError = WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL;
                notifyLoadFail(filterError);
                break;
        }
    }

    /**
     * Resets the state of the previous load before starting. Note that refresh is flagged on the
     * old request object, before internalLoadAd swaps in newRequest.
     */
    public void startLoad(WindMillAdRequest newRequest, boolean isRefresh) {
        // Status turns loading first, because the timeout handler and notifyLoadSuccess act only
        // in that state. The errors and waterfall are cleared so the no-fill count in
        // adapterDidFailToLoadAd starts from zero.
        adStatus = AdStatus.AdStatusLoading;
        ClientMetadata.setUserId(newRequest.getUserId());
        adapterErrors.clear();
        waterfallList.clear();
        readyTime = 0;
        notified = isRefresh;
        rewardGiven = false;
        if (request != null) {
            request.setRefreshRequest(isRefresh);
        }
        internalLoadAd(newRequest);
    }

    /**
     * Loss reports and finishLoading run even on repeated calls. Only the first call while loading
     * moves the status to ready; a later strategy finishing after that returns at the ready check.
     */
    public void notifyLoadSuccess(final WMAdBaseAdapter adapter, AdStrategy strategy) {
        reportS2sLoss(request, waterfallList, strategy, loadId);
        if (strategyGroup != null) {
            strategyGroup.finishLoading();
        }
        if (adStatus == AdStatus.AdStatusReady) {
            WMLogUtil.d("has send notify videoAd load success, don't do again");
            return;
        }
        if (adStatus != AdStatus.AdStatusLoading) {
            WMLogUtil.d("not do videoAd load ad");
            return;
        }
        adStatus = AdStatus.AdStatusReady;
        // Timeouts are cleared and readyTime is recorded before the listener is told, so loadAd
        // can later check whether the ready ad is still valid.
        resetTimeout(loadHandler);
        readyTime = System.currentTimeMillis();
        AdEventLog.addEvent(400, request, strategy, UrlUtil.eventChannel);
        notifyCallbackReady(adapter, strategy, loadId, request);
        WMLogUtil.i(tag + "--mIsAutoLoad:LoadAdSuccess " + notified + " " + (autoLoadListener != null));
        if (!notified) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onVideoAdLoadSuccess(placementId);
                    }
                }
            });
        } else if (autoLoadListener != null) {
            autoLoadListener.onAutoAdLoadSuccess(placementId);
        }
    }

    /**
     * Stages match scheduleLoadStep: 1 fetches a preload price, 2 fetches a header-bidding price,
     * and 3 runs the full load. Any other value is ignored.
     */
    @Override
    public void onStrategyResult(int stage, AdStrategy strategy) {
        if (stage == 1) {
            loadBiddingPrice(strategy, false);
        } else if (stage == 2) {
            loadBiddingPrice(strategy, true);
        }else if (stage == 3) {
            adapterInitAndLoad(strategy);
        }

    }

    /**
     * Forwards to the normal failure path with the strategy's cached adapter.
     */
    @Override
    public void onLoadError(AdStrategy strategy, WMAdapterError windMillError) {
        WMLogUtil.i(WMLogUtil.TAG, "------------notifyPreloadTimeOut------------" + strategy.getName());
        adapterDidFailToLoadAd(getAdapter(strategy), strategy, windMillError);
    }

    /**
     * Fetches a price instead of a full load. A missing adapter class, a missing adapter or any
     * Throwable goes to the bidding or preload listener, never through adapterDidFailToLoadAd.
     */
    public void loadBiddingPrice(final AdStrategy strategy, final boolean isHb) {
        try {
            WMLogUtil.i("-------------adapterLoadBiddingPrice------------" + strategy.getName() + " " + strategy.getChannelId() + ":" + isHb);
            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                WindMillError windMillError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                notifyPreloadResult(isHb, strategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()));
                return;
            }
            final WMAdBaseAdapter adapter = initializeChannelAdapter(request, strategy, adapterClassName, this);
            if (adapter != null) {
                reportLoadEvent(strategy);
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);
                strategy.setSourceLoadStarted(true);
                // The strategy key is recorded so that loadAdapter does not send the bidding and
                // load start events for this strategy a second time.
                loadedKeys.add(strategy.getStrategyKey());
                WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
                if (sourceStatusListener != null) {
                    AdInfo info = new AdInfo(strategy);
                    info.fillData(request);
                    if (isHb) {
                        sourceStatusListener.onAdSourceBiddingStart(info);
                    }
                    sourceStatusListener.onAdSourceLoadStart(info);
                }
                // The adapter load runs on the main thread with the top activity for this channel.
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, request, strategy, isHb);
                    }
                });
            } else {
                WindMillError windMillError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                notifyPreloadResult(isHb, strategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()));
            }
        } catch (Throwable e) {
            notifyPreloadResult(isHb, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
    }

    /**
     * Returns true only when an adapter that already loaded delivers success synchronously. It
     * returns false on every failure and when a fresh load is started; the timeout handler stops
     * only on true.
     */
    public boolean adapterInitAndLoad(AdStrategy strategy) {
        try {
            WMLogUtil.i("-----adapterInitAndLoad------" + strategy.getName() + " id: " + strategy.getChannelId() + " ");
            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);
            if (TextUtils.isEmpty(adapterClassName)) {
                WindMillError windMillError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()));
                return false;
            }
            WMAdBaseAdapter adapter = initializeChannelAdapter(request, strategy, adapterClassName, this);
            if (adapter != null) {
                WMAdapterError error = checkAdapterVersion(adapter, strategy);
                if (error != null) {
                    adapterDidFailToLoadAd(adapter, strategy, error);
                    return false;
                }
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);
                reportLoadEvent(strategy);
                s2sWinTracking(request, strategy, loadId);
                //已ready的adapter是否超过复用有效期
                boolean readyExpired = strategy.getReadyExpireTime() > 0
                        && System.currentTimeMillis() - adapter.getAdapterReadyTime() > strategy.getReadyExpireTime();
                WMLogUtil.i(tag + (System.currentTimeMillis() - adapter.getAdapterReadyTime()) + "-----adapterInitAndLoad---" + strategy.getReadyExpireTime());
                // readyExpired example: with a ready expire time of 600000 ms, an adapter ready
                // 700000 ms ago has 700000 > 600000, so it is expired. An expire time of 0 or less
                // never expires. A bidding strategy reuses a loaded adapter unless it has expired;
                // if it has not loaded, a true trySendBid result ends here without loading.
                if (strategy.isBidding()) {
                    if (adapter.isLoadSuccess()) {
                        if (readyExpired) {
                            adapterDidFailToLoadAd(adapter, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), "HB广告源加载后虽然处于Ready状态,但是已过期"));
                            return false;
                        }
                        WMLogUtil.i("---HB广告源Load复用已经ready的adapter:" + strategy.getName() + ":" + strategy.getPlacementId());
                        adapterDidLoadAdSuccessAd(adapter, strategy);
                        return true;
                    }
                    WMLogUtil.i("HB广告源加载后但是不是Ready状态:" + strategy.getName() + ":" + strategy.getPlacementId());
                    if (trySendBid(strategy)) {
                        return false;
                    }
                } else if (adapter.isLoadSuccess() && !readyExpired) {
                    if (strategy.getChannelId() == 16) {
                        strategy.reusedLoad = true;
                        adapter.isGdtLoadSuc = true;
                    }
                    WMLogUtil.i("Load复用已经ready的adapter:" + strategy.getName() + ":" + strategy.getPlacementId());
                    adapterDidLoadAdReady(adapter, strategy);
                    adapterDidLoadAdSuccessAd(adapter, strategy);
                    return true;
                }
                loadAdapter(strategy, adapter);
            } else {
                WindMillError windMillError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                adapterDidFailToLoadAd(null, strategy, new WMAdapterError(windMillError.getErrorCode(), windMillError.getMessage()));
            }
        } catch (Throwable e) {
            adapterDidFailToLoadAd(null, strategy, new WMAdapterError(WindMillError.ERROR_AD_REQUEST.getErrorCode(), e.getMessage()));
        }
        return false;
    }

    private void loadAdapter(final AdStrategy strategy, final WMAdBaseAdapter adapter) {
        //渠道加载超时计时
        loadHandler.removeMessages(2000, strategy);
        // Removing before sending keeps at most one pending timeout per strategy object. Example:
        // with a strategy timeout of 0, message 2000 fires after 15000 ms unless a success or
        // failure removes it first.
        Message message = Message.obtain(loadHandler, 2000, strategy);
        long delay;
        if (strategy.getLoadTimeout() != 0) {
            delay = strategy.getLoadTimeout();
        } else {
            delay = loadTimeout;
        }
        loadHandler.sendMessageDelayed(message, delay);
        WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
        strategy.setSourceLoadStarted(true);
        if (sourceStatusListener != null) {
            AdInfo info = new AdInfo(strategy);
            info.fillData(request);
            // A bidding strategy whose start was already announced by loadBiddingPrice (its key is
            // in loadedKeys) gets no second start event.
            if (strategy.isBidding()) {
                if (!loadedKeys.contains(strategy.getStrategyKey())) {
                    sourceStatusListener.onAdSourceBiddingStart(info);
                    sourceStatusListener.onAdSourceLoadStart(info);
                }
            } else {
                sourceStatusListener.onAdSourceLoadStart(info);
            }
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                WMLogUtil.i("------loadInnerAd: " + strategy.reusedLoad + " " + strategy.getPlacementId());
                // reusedLoad, set when adapterInitAndLoad reuses a loaded adapter, is cleared
                // right before a real load starts.
                strategy.reusedLoad = false;
                adapter.loadInnerAd(getTopActivity(strategy.getChannelId()), null, request, strategy, false);
                onAdapterLoadStarted(strategy, adapter);
            }
        });
    }

    /**
     * Saves the window insets, adds every current adapter to AdapterPool, then lets
     * setViewCallback pick the strategy to show.
     */
    public void showAd(final Activity activity, final HashMap<String, String> params) {
        try {
            if (activity != null) {
                WindowInsets rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (rootWindowInsets != null) {
                    ClientMetadata.getInstance().setWindInsets(rootWindowInsets);
                }
            }
            final ConcurrentHashMap<String, WMAdBaseAdapter> adapterMap = getAdapterMap();
            if (adapterMap != null) {
                Iterator<WMAdBaseAdapter> iterator = adapterMap.values().iterator();
                while (iterator.hasNext()) {
                    WMAdBaseAdapter adapter = iterator.next();
                    AdapterPool.getInstance().add(adapter);
                }
            }

            setViewCallback(new ShowCallback() {
                @Override
                public void onReady(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
                    try {
                        if (adapter != null) {
                            // Switching to playing makes a second showAd get ERROR_AD_NOT_READY.
                            // readyTime goes to 0, so loadAd no longer treats this ad as reusable.
                            adStatus = AdStatus.AdStatusPlaying;
                            readyTime = 0;
                            strategy.reset();
                            // Show params become the scene fields, the strategy's show options,
                            // and extra request options; a failing merge is only logged.
                            if (params != null) {
                                sceneId = params.get("scene_id");
                                sceneDesc = params.get("scene_desc");
                                strategy.setShowOptions(params);
                                try {
                                    if (request != null && request.getOptions() != null) {
                                        request.getOptions().putAll(params);
                                    }
                                } catch (Exception e) {
                                    WMLogUtil.i("------getReadyAdapter--putAll: " + e);
                                }
                            }
                            reportEvent(null, "vopen", strategy);
                            postToMain(new Runnable() {
                                @Override
                                public void run() {
                                    // For style 4, a scene callback is armed with the strategy's
                                    // auto-close window; when it fires, the close runs through
                                    // adapterDidCloseAd as if the channel had closed the ad.
                                    if (strategy.getAdStyle() == 4) {
                                        sceneCallback = new SceneCallback(adapter.getChannelId(), loadId);
                                        sceneCallback.startAutoClose(strategy.getAutoCloseStart(), strategy.getAutoCloseEnd(), () -> closeAdInternal(adapter, strategy));
                                    }
                                    adapter.showInnerAd(activity, null, strategy);
                                }

                                private void closeAdInternal(WMAdBaseAdapter adapter, AdStrategy strategy) {
                                    adapterDidCloseAd(adapter, strategy);
                                }
                            });
                        } else {
                            // A null adapter is reported as a play error point and delivered to
                            // the play listener.
                            WindMillError notFoundError = WindMillError.ERROR_NOT_FOUND_ADAPTER;
                            reportErrorEvent(null, "play", notFoundError.getErrorCode(), "", notFoundError.getMessage());
                            notifyPlayErrorInternal(notFoundError);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(WindMillError error) {
                    notifyPlayErrorInternal(error);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reuses a ready ad instead of loading when one exists and readyTime is within readyExpired.
     * Example: with readyExpired 3600000 ms and the ad ready 1200000 ms ago, the new request is
     * adopted and success is posted to loadListener, even when isAuto is true.
     */
    public void loadAd(WindMillAdRequest newRequest, boolean isAuto) {
        boolean isReady = notifyBidResultFail();
        startEventPending = false;
        WMLogUtil.i(tag + "------loadAd--是否存在ready广告:" + isReady);
        hasWin = false;
        WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------是否存在ready广告:" + isReady);
        //上次是有ready广告的
        if (isReady) {
            long readyExpired = WMSdkConfig.sharedInstance().getReadyExpired();
            boolean isReadyOnValid = (System.currentTimeMillis() - readyTime < readyExpired);
            WMLogUtil.i(WMLogUtil.TAG, "------------loadAd------------已ready广告是否在有效期:" + readyExpired);
            if (isReadyOnValid) {
                refreshRequest(newRequest);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (loadListener != null) {
                            loadListener.onVideoAdLoadSuccess(placementId);
                        }
                    }
                });
                return;
            }
        }
        loadWithFilter(newRequest, isAuto);
    }

    /**
     * Adopts the caller's new request while the ready ad is kept. The request takes over the load
     * id of the load that produced the ready ad, so later show and reward records still match it.
     */
    private void refreshRequest(WindMillAdRequest newRequest) {
        // A null request, or the same request object, leaves everything unchanged.
        if (newRequest == null || newRequest == request) {
            return;
        }
        newRequest.setLoadId(loadId);
        request = newRequest;
    }

    public void destroy(boolean isDestroy) {
        // Pending messages are removed first, so no timeout fires into a destroyed controller.
        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
        }
        if (this.waterfallList != null) {
            // Only adapters of the current waterfall are removed from the pool and destroyed here;
            // destroyAdapters runs last.
            for (AdStrategy strategy : this.waterfallList) {
                WMAdBaseAdapter adAdapter = getAdapter(strategy);
                if (adAdapter != null) {
                    WMLogUtil.i("---controller destroy adAdapter " + adAdapter.getClass().getSimpleName());
                    AdapterPool.getInstance().remove(adAdapter);
                    adAdapter.destroy();
                }
            }
        }
        if (strategyGroup != null) {
            strategyGroup.destroy();
        }

        loadListener = null;
        playListener = null;
        setSourceStatusListener(null);
        loaded = false;
        reportDestroy(isDestroy, loadId, request, null);
        destroyAdapters();
    }

    /**
     * The scene callback is told first, then the click point and ad info are built. With an
     * activity, the listener runs on its UI thread; otherwise it runs on the calling thread.
     */
    @Override
    public void adapterDidAdClick(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        if (sceneCallback != null) {
            sceneCallback.onAdClick();
        }
        PointReporter.report("click", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object ob) {
                if (ob instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) ob;
                    pointEntityWind.setScene_id(sceneId);
                    pointEntityWind.setScene_desc(sceneDesc);
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                    Float exchangeRate = strategy.getExchangeRate();
                    if (exchangeRate != null) {
                        pointEntityWind.setExchange_rate(String.valueOf(exchangeRate));
                    }
                    pointEntityWind.getOptions().put("active_id", ActiveIdProvider.getInstance().getActiveId()); //active_id
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
        fillAdInfo(request, strategy);

        if (playListener != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onVideoAdClicked(adInfo);
                        }
                    }
                });
            } else {
                playListener.onVideoAdClicked(adInfo);
            }
        }
    }

    @Override
    public void adapterDidAdClickDownload(WMAdBaseAdapter adapter, AdStrategy strategy) {
        if (sceneCallback != null) {
            sceneCallback.onAdClickDownload();
        }
    }

    /**
     * If the scene callback cuts off the close, the method returns right after pool removal, with
     * no close point or listener call. Otherwise readyTime is reset and the listener is told on
     * the main thread.
     */
    @Override
    public void adapterDidCloseAd(WMAdBaseAdapter adapter, final AdStrategy strategy) {
        AdEventLog.addEvent(1000, request, strategy, UrlUtil.eventChannel);
        AdapterPool.getInstance().remove(adapter);
        if (sceneCallback != null) {
            if (sceneCallback.interceptClose(adapter.getChannelId(), loadId)) return;
            sceneCallback.onAdClose();
        }
        readyTime = 0;
        PointReporter.report("close", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object ob) {
                if (ob instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) ob;
                    pointEntityWind.setLoad_id(loadId);
                    pointEntityWind.setScene_id(sceneId);
                    pointEntityWind.setScene_desc(sceneDesc);
                    // auto_close is recorded only for style 4, as "1" when the scene callback did
                    // the closing.
                    if (strategy.getAdStyle() == 4) {
                        pointEntityWind.getOptions().put("auto_close", (sceneCallback != null && sceneCallback.isAutoClosed()) ? "1" : "0");
                    }
                    pointEntityWind.getOptions().put("active_id", ActiveIdProvider.getInstance().getActiveId()); //active_id
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
        postToMain(new Runnable() {
            @Override
            public void run() {
                fillAdInfo(request, strategy);
                if (playListener != null) {
                    playListener.onVideoAdClosed(adInfo);
                }
            }
        });
    }

    /**
     * During the bidding phase the failure goes only to the bidding or preload listener and the
     * source listener. In the waterfall phase, an error point is sent only for a strategy's first
     * failure, and strategies outside the current waterfall are ignored.
     */
    @Override
    public void adapterDidFailToLoadAd(final WMAdBaseAdapter adapter, final AdStrategy strategy, WMAdapterError error) {
        WMLogUtil.e("adapterDidFailToLoadAd() called with: strategy = [" + strategy.getName() + "], error = [" + error + "]");
        if (!biddingDisabled) {
            if (strategy.isBidding()) {
                if (biddingListener != null) {
                    biddingListener.onBiddingFailed(strategy, error);
                }
            } else if (strategy.isPreload()) {
                if (preloadListener != null) {
                    preloadListener.onPreloadFail(strategy, error, "ready");
                }
            }
            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
            if (sourceStatusListener != null
                    && strategy.isSourceLoadStarted()
                    && !strategy.isSourceResultNotified()
                    && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
                strategy.setSourceResultNotified(true);
                AdInfo info = new AdInfo(strategy);
                info.fillData(request);
                sourceStatusListener.onAdSourceLoadFailed(info, error);
            }
            return;
        }
        // The source listener hears a failure at most once per strategy, and never for the channel
        // time-out error.
        WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
        if (sourceStatusListener != null
                && strategy.isSourceLoadStarted()
                && !strategy.isSourceResultNotified()
                && error.getErrorCode() != WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT.getErrorCode()) {
            strategy.setSourceResultNotified(true);
            AdInfo info = new AdInfo(strategy);
            info.fillData(request);
            sourceStatusListener.onAdSourceLoadFailed(info, error);
        }

        if (!strategy.isLoadFailed()) {
            reportErrorEvent(strategy, "ready", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
        }
        if (waterfallList != null && !waterfallList.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidFailToLoadAd but is not current stage");
            return;
        }
        // The per-channel timeout for this strategy is cancelled, because its result has now
        // arrived.
        loadHandler.removeMessages(2000, strategy);

        // adapterErrors is keyed by name-placementId, so a repeated failure of the same strategy
        // does not raise the count.
        adapterErrors.put(strategy.getName() + '-' + strategy.getPlacementId(), error);
        strategy.setLoadFailed(true, error);//标记为失败

        // A background reuse or preload load only clears its in-progress flag and stops here; the
        // waterfall is not advanced.
        if (strategy.isReuse()) {
            if (strategy.isReuseLoading()) {
                strategy.setReuseLoading(false);
                return;
            }
        } else if (strategy.isPreload()) {
            if (preloadListener != null) {
                preloadListener.onPreloadFinished(strategy);
            }
            if (strategy.isPreloading()) {
                strategy.setPreloading(false);
                return;
            }
        }
        //查询其他策略是否可复用
        AdStrategy reuseAdStrategy = findWhenFailReadyToOut(strategyGroup, strategy);

        // Another strategy that can be output takes over as the load's success.
        if (null != reuseAdStrategy) {
            WMAdBaseAdapter reuseAdapter = getAdapter(reuseAdStrategy);
            adapterDidLoadAdSuccessAd(reuseAdapter, reuseAdStrategy);
            return;
        }

        if (null != strategyGroup) {
            strategyGroup.onStrategyLoadFailed(strategy);
        }
        // No fill is declared when every waterfall entry has an error. Example: a waterfall of 3
        // with errors for A, B and C gives 3 == 3, so all channel timeouts and the total timeout
        // are cleared and a copy of the no-fill error is reported.
        if (adapterErrors.keySet().size() == waterfallList.size()
                && adStatus == AdStatus.AdStatusLoading) {
            readyTime = 0;
            resetLoadState();
            loadHandler.removeMessages(2000);
            resetTimeout(loadHandler);
            WindMillError windMillError = WindMillError.ERROR_AD_NO_FILL.copy();
            reportLoadError(windMillError, strategy, null);
        }
    }

    /**
     * The error from the channel is serialized as a map of strategy name to adapter error and
     * becomes the play error's message; the tracking point keeps the raw code.
     */
    @Override
    public void adapterDidFailToPlayingAd(final WMAdBaseAdapter adapter, final AdStrategy strategy, WMAdapterError error) {
        try {
            WindMillError playError = WindMillError.ERROR_AD_PLAY.copy();
            Map<String, WMAdapterError> errorMap = new HashMap<>();
            errorMap.put(strategy.getName(), error);
            playError.setMessage(JSONSerializer.Serialize(errorMap));
            reportErrorEvent(strategy, "play", error.getErrorCode(), error.getExternalErrorCode(), error.getMessage());
            notifyPlayErrorInternal(playError);
        } catch (Exception e) {
            WindMillError windMillError = WindMillError.ERROR_AD_PLAY.copy();
            windMillError.setMessage(e.getMessage());
            notifyPlayErrorInternal(windMillError);
            e.printStackTrace();
        }
    }

    /**
     * Records frequency, tracking and log events. It sends the server show record when checkMask
     * is non-zero and a show URL exists, then tells the play listener.
     */
    @Override
    public void adapterDidStartPlayingAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        try {
            WMLogUtil.i(tag + "---StartPlay strategy = " + strategy + (playListener != null) + " " + (getActivity() != null));
            FrequencyManager.getInstance().addRecord(new FreEntity(strategy.getChannelId(), request.getPlacementId(), strategy.getPlacementId()));
            trackingEvent("start", strategy, request);
            if (startEventPending) {
                AdEventLog.addEvent(600, request, strategy, UrlUtil.eventChannel);
            }
            AdEventLog.addEvent(700, request, strategy, UrlUtil.eventChannel);
            ReportInfo show = createShowRecord(strategy);
            if (strategy.getCheckMask() != 0 && show != null && !TextUtils.isEmpty(show.getShowUrl())) {
                request.ischeckCheat(loadId);
                reportShow(show, strategy, adapter);
            }
            // Removing the strategy from strategyMap means it can no longer be picked by
            // setViewCallback or listed by getAdInfoList.
            if (this.strategyMap.containsKey(strategy.getStrategyKey())) {
                this.strategyMap.remove(strategy.getStrategyKey());
            }
            reportEvent(adapter, "start", strategy);
            AdEventReporter.getInstance().report(AdEventReporter.TYPE_START, request.getPlacementId(), strategy, getRequestId(adapter));
            setAdInfo(request, strategy);
            WMLogUtil.i(tag + "---StartPlay onVideoAdPlayStart 000 ");
            if (playListener != null) {
                // The first start of a strategy passes false and sets playStarted; later starts of
                // the same strategy pass true.
                boolean isNotFirst = strategy.isPlayStarted();
                if (!isNotFirst) {
                    strategy.setPlayStarted(true);
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WMLogUtil.i(tag + "---StartPlay onVideoAdPlayStart getActivity ");
                            if (playListener != null) {
                                playListener.onVideoAdPlayStart(adInfo, isNotFirst);
                            }
                        }
                    });
                } else {
                    WMLogUtil.i(tag + "---StartPlay onVideoAdPlayStart  ");

                    playListener.onVideoAdPlayStart(adInfo, isNotFirst);
                }
            }
        } catch (Exception e) {
            WMLogUtil.i(tag + "---StartPlay e = " + e.getMessage());
        }
    }

    @Override
    public void adapterDidPlayEndAd(WMAdBaseAdapter adapter, AdStrategy strategy) {
        try {
            WMLogUtil.i(tag + "---PlayEnd strategy = " + strategy + (playListener != null) + " " + (getActivity() != null));
            fillAdInfo(request, strategy);
            if (playListener != null) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WMLogUtil.i(tag + "---PlayEnd onVideoAdPlayEnd getActivity ");
                            if (playListener != null) {
                                playListener.onVideoAdPlayEnd(adInfo);
                            }
                        }
                    });
                } else {
                    WMLogUtil.i(tag + "---PlayEnd onVideoAdPlayEnd ");
                    playListener.onVideoAdPlayEnd(adInfo);
                }
            }
        } catch (Exception e) {
            WMLogUtil.i(tag + "---PlayEnd  e " + e.getMessage());
        }
    }

    /**
     * The trans id comes from the adapter, or else from the "transId" entry of the strategy's
     * reward extra.
     */
    @Override
    public void adapterDidRewardAd(final WMAdBaseAdapter adapter, final AdStrategy strategy, boolean isReward) {
        WMLogUtil.d("---adapterDidRewardAd() called with: strategy = [" + strategy.getName() + "], isReward = [" + isReward + "]" + strategy.getRewardExtra());
        String platformTransId = getTransId(adapter);
        if (TextUtils.isEmpty(platformTransId) && strategy.getRewardExtra() != null && strategy.getRewardExtra().containsKey("transId")) {
            platformTransId = (String) strategy.getRewardExtra().get("transId");
        }
        strategy.setRewarded(isReward);
        AdEventLog.addEvent(800, request, strategy, UrlUtil.eventChannel);
        final String transId = platformTransId;
        PointReporter.report("reward", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object ob) {
                if (ob instanceof PointEntityWind) {
                    PointEntityWind pointEntityWind = (PointEntityWind) ob;
                    pointEntityWind.setScene_id(sceneId);
                    pointEntityWind.setScene_desc(sceneDesc);
                    pointEntityWind.setLoad_id(loadId);
                    if (!TextUtils.isEmpty(transId)) {
                        pointEntityWind.setPlatform_trans_id(transId);
                    }
                    if (request != null) {
                        pointEntityWind.getOptions().put("request_options", pointEntityWind.toJsonString(request.getOptions()));
                    }
                    if (strategy.getChannelId() == 16 && strategy.getRewardExtra() != null) {
                        Object rewardAction = strategy.getRewardExtra().get("rewardAction");
                        pointEntityWind.setReward_action(rewardAction != null ? String.valueOf(rewardAction) : "0");
                    }
                    putPlatformRequestId(adapter, pointEntityWind);
                }
            }
        });
        // The server reward is posted once per load. The cached record for the strategy's load id
        // is used, or a new one is built. It is posted now if the show was already answered (state
        // 1) or checkMask is 0; otherwise reportShow's response posts it.
        if (!rewardGiven) {
            rewardGiven = true;
            ReportInfo cacheReportInfo = RecordCache.getInstance().get(strategy.getLoadId());
            ReportInfo report = cacheReportInfo == null ? createShowRecord(strategy) : cacheReportInfo;
            request.ischeckCheat(loadId);
            if (report != null && (report.getShowState() == 1 || strategy.getCheckMask() == 0)) {
                reportRewardInternal(report, strategy, adapter);
            }
        }
        fillAdInfo(request, strategy);
        if (playListener != null) {
            // The reward info given to the app carries the isReward value the channel passed in.
            final WMRewardInfo rewardInfo = new WMRewardInfo(isReward, loadId, transId, request.getUserId());

            if (strategy.getRewardExtra() != null) {
                rewardInfo.setCustomData(strategy.getRewardExtra());
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (playListener != null) {
                            playListener.onVideoAdReward(adInfo, rewardInfo);
                        }
                    }
                });
            } else {
                playListener.onVideoAdReward(adInfo, rewardInfo);
            }
        }
    }

    @Override
    public void adapterDidSkipAd(WMAdBaseAdapter adapter, AdStrategy strategy) {

    }

    /**
     * The source listener hears success at most once per strategy; then the ready point and ready
     * event are sent.
     */
    @Override
    public void adapterDidLoadAdReady(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        try {
            WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
            if (sourceStatusListener != null
                    && strategy.isSourceLoadStarted()
                    && !strategy.isSourceResultNotified()) {
                strategy.setSourceResultNotified(true);
                AdInfo info = new AdInfo(strategy);
                info.fillData(request);
                sourceStatusListener.onAdSourceLoadSuccess(info);
            }
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdReady() called with: strategy = [" + strategy.getName() + "] ");
            PointReporter.report("ready", request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
                @Override
                public void onAddExtra(Object ob) {
                    if (ob instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) ob;
                        pointEntityWind.setLoad_id(loadId);
                        pointEntityWind.setExecution_scene(biddingDisabled ? "0" : "1");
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

    /**
     * During the bidding phase a success only reaches the preload listener. Afterwards, strategies
     * outside the waterfall are ignored; the others cancel their timeout and are marked loaded.
     */
    @Override
    public void adapterDidLoadAdSuccessAd(final WMAdBaseAdapter adapter, final AdStrategy strategy) {
        WMLogUtil.i("---adapterDidLoadAdSuccessAd() called with: strategy = [" + strategy.getName() + "] " + biddingDisabled);
        if (!biddingDisabled) {
            if (preloadListener != null) {
                preloadListener.onPreloadSuccess(strategy, adapter);
            }
            return;
        }
        if (waterfallList != null && !waterfallList.contains(strategy)) {
            WMLogUtil.i(WMLogUtil.TAG, "adapterDidLoadAdSuccessAd but is not current stage");
            return;
        }
        loadHandler.removeMessages(2000, strategy);
        strategy.setLoadSuccess(true);
        WMLogUtil.i(tag + "---adapterDidLoadAdSuccessAd isParallelType " + strategy.isReuse() + " " + strategy.isPreload());
        // A background reuse or preload load only clears its in-progress flag and stops here, the
        // same way as in the failure path.
        if (strategy.isReuse()) {
            if (strategy.isReuseLoading()) {
                strategy.setReuseLoading(false);
                return;
            }
        } else if (strategy.isPreload()) {
            if (preloadListener != null) {
                preloadListener.onPreloadFinished(strategy);
            }
            if (strategy.isPreloading()) {
                strategy.setPreloading(false);
                return;
            }
        }
        if (adapter != null) {
            strategy.setAdapterReadyTime(adapter.getAdapterReadyTime());
        }
        // A strategy enters strategyMap, which makes it showable, only here.
        // isWhenSuccessCanReadyToOut then decides whether this success ends the load.
        if (strategyMap != null) {
            if (strategy.getChannelObject() == null && adapter != null) {
                strategy.setChannelObject(adapter.getChannelObject());
            }
            strategyMap.put(strategy.getStrategyKey(), strategy);
        }
        if (!isWhenSuccessCanReadyToOut(strategyGroup, strategy)) return;
        notifyLoadSuccess(adapter, strategy);
    }

    /**
     * Both the bid price and the price take the returned eCPM string before the bidding listener
     * is told.
     */
    @Override
    public void adapterDidLoadBiddingPriceSuccess(WMAdBaseAdapter adapter, AdStrategy strategy, String eCPM) {
        if (strategy == null) return;
        WMLogUtil.i("adapterDidLoadBiddingPriceSuccess() called with: strategy = [" + strategy.getName() + "], price = [" + eCPM + "]");
        strategy.setBidPrice(eCPM);
        strategy.setPrice(eCPM);

        if (biddingListener != null) {
            biddingListener.onBiddingPrice(strategy, eCPM);
        }
    }

    /**
     * Returns null unless the status is ready and strategyMap is non-empty; expired strategies are
     * left out.
     */
    @Override
    public List<AdInfo> getAdInfoList() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return null;
            }
            if (strategyMap != null && strategyMap.size() > 0) {
                List<AdInfo> adInfoList = new ArrayList<>();
                Iterator<Map.Entry<String, AdStrategy>> iterator = strategyMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    AdStrategy strategy = iterator.next().getValue();
                    if (!strategy.isExpired()) {
                        AdInfo info = new AdInfo(strategy);
                        info.fillData(request);
                        adInfoList.add(info);
                    }
                }
                return adInfoList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true, and sets hasWin, when any loaded, unexpired, filter-passing strategy has a
     * ready adapter. If the status is ready but none qualifies, an all-not-ready point is sent and
     * false returned.
     */
    public boolean notifyBidResultFail() {
        try {
            if (adStatus != AdStatus.AdStatusReady) {
                return false;
            }
            for (AdStrategy strategy : waterfallList) {
                AdInteractListener interactListener = getInteractListener();
                WMFilter filter = null;
                if (interactListener != null) {
                    filter = interactListener.getFilter();
                }
                WindMillError windMillError = FilterUtil.checkFilter(strategy, filter);
                if (strategyMap.containsValue(strategy) && !strategy.isExpired() && windMillError == null) {
                    WMAdBaseAdapter adapter = getAdapter(strategy);
                    if (adapter != null && adapter.isReady(strategy)) {
                        hasWin = true;
                        return true;
                    }
                }
            }
            reportErrorEvent(null, "ready",
                    WindMillError.ERROR_ALLAD_NOT_READY.getErrorCode(), "", WindMillError.ERROR_ALLAD_NOT_READY.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for ad type 1 when the strategy has no mask but does have a server show URL.
     */
    @Override
    public boolean isBlocked(AdStrategy strategy) {
        return request.getAdType() == 1 && TextUtils.isEmpty(strategy.getMask()) && !TextUtils.isEmpty(strategy.getServerShowUrl());

    }

    public interface LoadListener {
        void onVideoAdLoadSuccess(String placementId);

        void onVideoAdLoadFail(WindMillError error, String placementId);
    }

    public interface VideoPlayListener {
        /**
         * The second argument is true for a repeated start of the same strategy and false for its
         * first.
         */
        void onVideoAdPlayStart(AdInfo adInfo, boolean isRealPlay);

        void onVideoAdPlayEnd(AdInfo adInfo);

        void onVideoAdPlayError(WindMillError error, String placementId);

        void onVideoAdClicked(AdInfo adInfo);

        void onVideoAdReward(AdInfo adInfo, WMRewardInfo info);

        void onVideoAdClosed(AdInfo adInfo);
    }

    /**
     * Always posted to the main thread, and skipped if the listener has been cleared by then.
     */
    private void notifyPlayErrorInternal(WindMillError windMillError) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (playListener != null) {
                    playListener.onVideoAdPlayError(windMillError, placementId);
                }
            }
        });
    }

    /**
     * Nothing is sent when the built reward URL is empty.
     */
    private void reportRewardInternal(final ReportInfo info, final AdStrategy strategy, final WMAdBaseAdapter adapter) {
        String url = info.getRewardUrl();
        String rewardUrl = UrlUtil.buildRewardUrl(request, strategy.getLoadId(), url);
        if (TextUtils.isEmpty(rewardUrl)) {
            return;
        }
        JSONObject postObject = buildLoadJson(strategy);

        try {
            // networkAdType example: render mode 1 gives "5" whatever the sub type; otherwise sub
            // type 2 gives "2", 4 gives "4", and anything else "1".
            String networkAdType = "1";
            if (strategy.getRenderMode() == 1) {
                networkAdType = "5";
            } else if (strategy.getSubAdType() == 2) {
                networkAdType = "2";
            } else if (strategy.getSubAdType() == 4) {
                networkAdType = "4";
            }
            postObject.put("networkAdType", networkAdType);
            // thirdTransId and rewardTimestamp are added only when the adapter has a trans id.
            String transId = getTransId(adapter);
            if (!TextUtils.isEmpty(transId)) {
                try {
                    postObject.put("thirdTransId", transId);
                    postObject.put("rewardTimestamp", String.valueOf(System.currentTimeMillis()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
        String obj = "";
        if (postObject != null) {
            obj = postObject.toString();
        }
        if (TextUtils.isEmpty(obj)) {
            return;
        }
        try {
            // The query string is appended with '?' or '&' as in reportShow.
            if (rewardUrl.indexOf('?') == -1) {
                rewardUrl = rewardUrl + '?' + WMSdkConfig.getServerQueryString();
            } else {
                rewardUrl = rewardUrl + '&' + WMSdkConfig.getServerQueryString();
            }
            //激励结果回传
            PointReporter.report("server_reward_request", request, strategy, strategyGroup,
                    ob -> setLoadInfo(ob));
            HttpRequester.post(rewardUrl, obj, 2, info.getTimeout(), request, new HttpRequester.ResponseCallback() {
                @Override
                public void onSuccess() {
                    WMLogUtil.d("WMJsonRequest------------onSuccess");
                    PointReporter.report("server_reward_response", request, strategy, strategyGroup,
                            ob -> reportSuccess(ob));
                    // The cached record is removed on both success and error, so each load's
                    // record is posted at most once from here.
                    RecordCache.getInstance().remove(strategy.getLoadId());
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    WMLogUtil.d("WMJsonRequest------------onErrorResponse:" + volleyError.toString());
                    PointReporter.report("server_reward_response", request, strategy, strategyGroup,
                            ob -> reportFailure(volleyError, ob));
                    RecordCache.getInstance().remove(strategy.getLoadId());
                }

                private void reportSuccess(Object ob) {
                    if (ob instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) ob;
                        pointEntityWind.setLoad_id(loadId);
                        Map<String, String> optionsMap = new HashMap<>();
                        optionsMap.put("result", "1");
                        pointEntityWind.setOptions(optionsMap);
                    }
                }

                private void reportFailure(VolleyError volleyError, Object ob) {
                    if (ob instanceof PointEntityWind) {
                        PointEntityWind pointEntityWind = (PointEntityWind) ob;
                        pointEntityWind.setLoad_id(loadId);
                        Map<String, String> optionsMap = new HashMap<>();
                        optionsMap.put("result", "0");
                        optionsMap.put("failure_reasons", volleyError.toString());
                        pointEntityWind.setOptions(optionsMap);
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Replays a stored result: a loaded strategy goes to the success path, a failed one to the
     * failure path with its stored or fallback error. While still loading, it waits for the
     * adapter's callback.
     */
    private void checkLoadStatusInternal(AdStrategy strategy) {
        if (strategy.isLoadSuccess()) {
            adapterDidLoadAdSuccessAd(getAdapter(strategy), strategy);
        } else if (strategy.isLoadFailed()) {
            WMAdapterError error = strategy.getLoadError();
            if (error == null) {
                error = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "getPreloadAdapterError is null");
            }
            adapterDidFailToLoadAd(getAdapter(strategy), strategy, error);
        } else {
            WMLogUtil.i(WMLogUtil.TAG, "------------checkLoadStatus------------" + "isLoading------------" + strategy.getName());
        }
    }

    /**
     * Builds the body shared by server show and reward posts. A JSONException is rethrown as a
     * RuntimeException.
     */
    private JSONObject buildLoadJson(AdStrategy strategy) {
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("userId", request.getUserId());
            postObject.put("placementId", request.getPlacementId());
            postObject.put("ecpm", strategy.getEcpm());
            postObject.put("loadId", strategy.getLoadId());
            postObject.put("channelId", strategy.getChannelId());
            postObject.put("thirdAppId", strategy.getAppId());
            postObject.put("thirdPlacementId", strategy.getPlacementId());
            postObject.put("sdkVersion", WMSdkConfig.SDK_VERSION);
            postObject.put("gameVersion", ClientMetadata.getInstance().getAppVersion());
            postObject.put("mask", strategy.getMask());
            postObject.put("timestamp", strategy.getTimestamp());
            postObject.put("checkMask", strategy.getCheckMask());
            String uid = ClientMetadata.getUid();
            postObject.put("uid", uid);
            if (!TextUtils.isEmpty(strategy.getThirdCodePrice())) {
                postObject.put("thirdCodePrice", strategy.getThirdCodePrice());
                WMLogUtil.d("WMJsonRequest-----pecm- " + strategy.getThirdCodePrice());
            }
            // custom carries all request options, including any show params merged in by showAd.
            postObject.put("custom", JSONSerializer.Serialize(request.getOptions()));
            if (strategy.getChannelId() == 22 && strategy.getExtraInfo() != null) {
                Object realPlacementId = strategy.getExtraInfo().get("adnNetworkRitId");
                if (realPlacementId != null) {
                    postObject.put("thirdRealPlacementId", String.valueOf(realPlacementId));
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return postObject;
    }

    /**
     * Returns null unless the ad type is 1. Each call replaces the cache entry for the strategy's
     * load id with a new record carrying the strategy's show state.
     */
    private ReportInfo createShowRecord(AdStrategy strategy) {
        if (strategy == null || request == null || request.getAdType() != 1) {
            return null;
        }
        JSONObject postObject = buildLoadJson(strategy);
        ReportInfo info = new ReportInfo(postObject, strategy.getServerShowUrl(), strategy.getServerRewardUrl());
        info.setShowState(strategy.getShowState());
        RecordCache.getInstance().put(strategy.getLoadId(), info);
        return info;
    }

    /**
     * Starts bidding for one strategy and returns the adapter's token map synchronously. A null
     * token reports bidding failure to the source listener, except for channel 13. It returns null
     * when the class or adapter is missing or anything throws.
     */
    public Map<String, String> buildBidInfo(final AdStrategy strategy) {
        try {
            String adapterClassName = AdapterResolver.getAdapterClassName(strategy);
            WMLogUtil.i("---adapterLoadBidToken- " + strategy.getName() + " " + adapterClassName);
            if (TextUtils.isEmpty(adapterClassName)) {
                return null;
            }
            final WMAdBaseAdapter baseAdapter = initializeChannelAdapter(request, strategy, adapterClassName, this);
            if (baseAdapter != null) {
                request.setLoadId(loadId);
                strategy.setLoadId(loadId);
                strategy.setSourceLoadStarted(true);
                WMAdSourceStatusListener sourceStatusListener = getSourceStatusListener();
                AdInfo info = new AdInfo(strategy);
                info.fillData(request);
                if (sourceStatusListener != null) {
                    sourceStatusListener.onAdSourceBiddingStart(info);
                }
                Map<String, String> tokenMap = baseAdapter.loadBidding(getTopActivity(strategy.getChannelId()), request, strategy);
                if (tokenMap == null && sourceStatusListener != null && strategy.getChannelId() != 13) {
                    sourceStatusListener.onAdSourceBiddingFailed(info, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "adapterLoadBidToken is null"));
                }
                return tokenMap;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    //---------view callback -----
    public static interface ShowCallback {
        /**
         * onReady gets the adapter and strategy to show; onError gets the reason nothing can be
         * shown.
         */
        void onReady(WMAdBaseAdapter adapter, AdStrategy strategy);
        void onError(WindMillError error);
    }

}
