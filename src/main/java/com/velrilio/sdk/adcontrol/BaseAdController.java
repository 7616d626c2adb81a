/*
 * Runs the shared part of one ad load: request filtering, channel adapter setup, a two-stage total
 * timeout, and the win and loss notices sent once a source fills or the load fails.
 * checkRequestFilter gates a load, initializeChannelAdapter creates or reuses the adapter kept in
 * adapterMap, and startFirstStageTimeout and startSecondStageTimeout post timeout messages to a
 * Handler the caller supplies. When a source fills, notifyCallbackReady records the winner and
 * fans out win and loss results through notifyWinResult, notifyBiddingResult, reportPriceLoss and
 * notifyLosses. reportCallbackError and reportTimeoutLoss cover the failure paths. Flags on each
 * AdStrategy (handled, resultSent, winTracked) stop a later pass from notifying the same source
 * twice, and load-filter counters live in a static map keyed by placement id until
 * reportAggrStrategy reports and resets them.
 */
package com.velrilio.sdk.adcontrol;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.czhj.sdk.common.json.JSONSerializer;
import com.czhj.sdk.common.models.AdStatus;
import com.czhj.sdk.common.track.AdTracker;
import com.czhj.sdk.common.track.BaseMacroCommon;
import com.czhj.sdk.common.track.TrackManager;
import com.czhj.volley.NetworkResponse;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WMAdSourceStatusListener;
import com.velrilio.sdk.WindMillAd;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.AutoAdLoadListener;
import com.velrilio.sdk.base.WMAdBaseConnector;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMBidUtil;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.custom.WMAdBaseAdapter;
import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.natives.WMNativeAdData;
import com.velrilio.sdk.point.PointEntityWMTrack;
import com.velrilio.sdk.point.PointEntityWind;
import com.velrilio.sdk.strategy.AdEventReporter;
import com.velrilio.sdk.strategy.AdStrategy;
import com.velrilio.sdk.strategy.BidWaterfall;
import com.velrilio.sdk.strategy.StrategyManager;
import com.velrilio.sdk.strategy.TrackUtil;
import com.velrilio.sdk.strategy.WMSdkConfig;
import com.velrilio.sdk.utils.AdapterResolver;
import com.velrilio.sdk.utils.EncodeUtil;
import com.velrilio.sdk.utils.MUtil;
import com.velrilio.sdk.utils.PointReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdController {
    /**
     * Wall-clock time in ms at which the first timeout stage was armed. 0 means no first stage is
     * running, and startSecondStageTimeout then declines to arm a second stage.
     */
    public long loadStartTime;
    /**
     * Strategies that classifyStrategies found without a positive eCPM. notifyLosses and
     * reportPriceLoss send each unhandled one a no-ad notice, and notifyLosses then removes them
     * from waterfallList and empties this list.
     */
    public List<AdStrategy> pendingList = new ArrayList<AdStrategy>();
    /**
     * Strategies with a positive eCPM from classifyStrategies. notifyLosses merges the strategy
     * group's list into it, walks it to send lose results, and clears it at the end of every call.
     */
    private List<AdStrategy> tempList = new ArrayList<AdStrategy>();
    // 屏蔽设置相关
    public boolean biddingDisabled = false;
    /**
     * Current stage of the total load timeout kept as a string: "-1" none, "1" first stage armed,
     * "2" second stage armed. Each start method refuses to arm the stage already recorded here.
     */
    public String timeoutStage = "-1";
    /**
     * Set to true at the start of every notifyCallbackReady call, before the ready point is
     * reported.
     */
    public boolean callbackReady = false;
    // ####### 有可能导致内存泄漏的成员变量都应该用弱引用包装 #########
    // WeakReference<AdLifecycleListener>
    private WeakReference<AdLifecycleListener> adLifecycleRef;
    // WeakReference<AdInteractListener>
    private WeakReference<AdInteractListener> interactListenerRef;
    // WeakReference<AdViewCallback>
    private WeakReference<AdViewCallback> callbackRef;
    // WeakReference<Activity>
    private WeakReference<Activity> activityRef;

    /**
     * Ordered strategies of the current load. Several methods read index 0 and 1 as the top entry
     * and the runner-up, and notifyLosses removes settled entries from it. Most loss paths index
     * it without a null check, so it must be set before a ready or error notice is handled.
     */
    public List<AdStrategy> waterfallList;
    /**
     * Emptied by resetLoadState, so a later load does not see ready entries from an earlier one.
     */
    public Map<String, AdStrategy> strategyMap;
    public StrategyManager strategyGroup;
    public AdInfo adInfo;
    // 持续引用
    private final ConcurrentHashMap<String, WMAdBaseAdapter> adapterMap = new ConcurrentHashMap<String, WMAdBaseAdapter>();
    public BidWaterfall bidWaterfall;
    /**
     * Emptied by resetState after each aggregate-strategy report.
     */
    public HashSet<String> loadedKeys = new HashSet<String>();

    /**
     * Keys of the form channelCode_appId_loadId, recorded when a repeat-init channel reports init
     * done. resetInitStatus checks them so that one load does not reset the same channel's init
     * status twice.
     */
    private final Set<String> initKeys = new HashSet<>();
    /**
     * Winner recorded by notifyCallbackReady. notifyWinIfReady reads its eCPM when a channel 16
     * source reports after the win.
     */
    public AdStrategy winStrategy;

    public AdLifecycleListener getAdLifecycleListener() {
        // Returns null when no listener was set or the weakly held listener has been collected, so
        // callers must check for null.
        return adLifecycleRef != null ? adLifecycleRef.get() : null;
    }

    /**
     * 是否需要初始化渠道
     */
    public boolean isNeedInitChannel(final AdStrategy strategy) {
        // Returns true only when the SDK says the channel still needs init and the channel id is
        // allowed. Channel 27 is excluded, as is every id above 44 except 999. Example: 50 gives
        // false, 999 gives true, and 44 gives true.
        if (WindMillAd.sharedAds().isNeedInit(strategy.getChannelId())) {
            if (27 == strategy.getChannelId()) {
                return false;
            }

            if (strategy.getChannelId() > 44 && strategy.getChannelId() != 999) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * 是否支持该渠道
     */
    public boolean isSupportedChannel(final AdStrategy strategy) {
        // A null strategy counts as unsupported.
        if (strategy == null)
            return false;

        // Only the seven channel ids listed below are accepted. Every other id, 0 included,
        // returns false.
        final int channelId = strategy.getChannelId();
        return (channelId == 19
                || channelId == 22
                || channelId == 35
                || channelId == 16
                || channelId == 21
                || channelId == 27
                || channelId == 1);
    }

    public Activity getActivity() {
        // Null when no activity was set or the weakly held activity has been collected.
        return activityRef != null ? activityRef.get() : null;
    }

    public boolean isBlocked(AdStrategy adStrategy) {
        // Always false here, so selectReusableStrategy skips no strategy unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Result of checkRequestFilter. WindFilterKeepGoing lets the load continue, and each other
     * value names the check that rejected the request.
     */
    public enum FilterResult {
        WindFilterInit,
        WindFilterParameter,
        WindFilterAdCount,
        WindFilterGdpr,
        WindFilterKeepGoing,
        WindFilterLoadingBreak,
        WindFilterLoadInterval
    }

    public WMAdSourceStatusListener getSourceStatusListener() {
        return sourceStatusListener;
    }

    public void setSourceStatusListener(WMAdSourceStatusListener listener) {
        this.sourceStatusListener = listener;
    }

    /**
     * Held strongly, unlike the lifecycle, interaction and view listeners, which are wrapped in
     * weak references.
     */
    private WMAdSourceStatusListener sourceStatusListener;

    public AdInteractListener getInteractListener() {
        return interactListenerRef != null ? interactListenerRef.get() : null;
    }

    public WMAdBaseAdapter getAdapter(AdStrategy adStrategy) {
        // Looks an adapter up by the strategy's adapter key. It returns null for a null strategy
        // or when initializeChannelAdapter has not stored one under that key.
        if (adStrategy != null && adapterMap != null)
            return adapterMap.get(adStrategy.getAdapterKey());
        return null;
    }

    public void destroyAdapters() {
        // Calls destroy on every cached adapter before clearing the map. Without the clear,
        // getAdapter would keep handing destroyed adapters to later loads.
        if (adapterMap != null) {
            Iterator<WMAdBaseAdapter> iterator = adapterMap.values()
                    .iterator();

            while (iterator.hasNext()) {
                WMAdBaseAdapter adapter = iterator.next();
                adapter.destroy();
            }

            adapterMap.clear();
        }
    }

    public boolean isWaterfallEnabled() {
        // False when no bid waterfall is set yet.
        return bidWaterfall != null && bidWaterfall.waterfallOn;
    }

    /**
     * Picks an already-loaded source to reuse, for example after a timeout. Only loaded sources
     * with a positive eCPM at or above their bid floor are kept. Those are sorted by eCPM from
     * high to low and the top one is marked selected. It is returned only if it is a bidding
     * source (hbType 1) whose adapter is loaded, or if it is fail-ready. Otherwise the result is
     * null.
     */
    public AdStrategy selectReusableStrategy() {
        // Without bidding enabled on the waterfall, nothing is reused.
        if (bidWaterfall == null || !bidWaterfall.bidEnabled)
            return null;

        if (waterfallList == null || waterfallList.size() <= 0)
            return null;

        List<AdStrategy> readyList = new ArrayList<>();
        for (int i = 0; i < waterfallList.size(); i++) {
            AdStrategy adStrategy = waterfallList.get(i);
            if (isBlocked(adStrategy))
                continue;
            final WMAdBaseAdapter adapter = getAdapter(adStrategy);
            // An eCPM that is missing or cannot be parsed stays 0 and is then rejected by the ecpm
            // > 0 test. Example: "12.7" truncates to 12, which passes a bid floor of 10.
            int ecpm = 0;
            try {
                ecpm = (int) Double.parseDouble(adStrategy.getEcpm());
            } catch (Exception e) {

            }
            if (adapter != null && adapter.isLoadSuccess() && ecpm >= adStrategy.getBidFloor() && ecpm > 0) {
                try {
                    Float rate = adStrategy.getExchangeRate();
                    double coefficient = adStrategy.getCurrencyCoefficient();
                    // Converts the bid price by exchange rate and currency coefficient, then
                    // writes the result to both eCPM and bid price. Example: bid price "10", rate
                    // 7.0 and coefficient 1.0 give 70.0. The conversion is skipped when the rate
                    // is null or zero, the coefficient is zero, or priceAdjusted is already set.
                    if (rate != null && rate != 0 && coefficient != 0 && !adStrategy.priceAdjusted) {
                        Double bidPrice = Double.parseDouble(adStrategy.getBidPrice()) * rate * coefficient;
                        adStrategy.setEcpm(String.valueOf(bidPrice));
                        adStrategy.setBidPrice(String.valueOf(bidPrice));
                    }
                } catch (Exception e) {
                }
                readyList.add(adStrategy);
            }
        }
        WMLogUtil.d("超时复用信息: readyList " + readyList.size());
        // compareInts with its arguments swapped yields a descending order, so index 0 holds the
        // highest integer eCPM.
        Collections.sort(readyList, new Comparator<AdStrategy>() {
            @Override
            public int compare(AdStrategy o1, AdStrategy o2) {
                return compareInts((int) Double.parseDouble(o2.getEcpm()), (int) Double.parseDouble(o1.getEcpm()));
            }
        });

        AdStrategy lastStrategy = null;
        if (readyList.size() > 0) {
            lastStrategy = readyList.get(0);
            // The top entry is marked selected even when the checks below reject it and null is
            // returned.
            lastStrategy.setSelected(1);
        }

        // A bidding winner is reused only if its adapter still reports a successful load. Reuse
        // also marks the group as reused and sends the hb_win point once through s2sWinTracking.
        if (lastStrategy != null && lastStrategy.getHbType() == 1) {
            final WMAdBaseAdapter adapter = getAdapter(lastStrategy);
            if (adapter != null && adapter.isLoadSuccess()) {
                strategyGroup.setReused(true);
                s2sWinTracking(request, lastStrategy, lastStrategy.getLoadId());
                WMLogUtil.d("超时复用已经Bidding成功的的adapter:" + lastStrategy.getName() + ":" + lastStrategy.getPlacementId());
                return lastStrategy;
            }
        } else if (lastStrategy != null && lastStrategy.isFailReady()){
            strategyGroup.setReused(true);
            return lastStrategy;
        }

        return null;
    }

    public ConcurrentHashMap<String, WMAdBaseAdapter> getAdapterMap() {
        return adapterMap;
    }

    public StrategyManager getStrategyGroup() {
        return strategyGroup;
    }

    /**
     * Supplies the filled sources' AdInfo objects. notifyWinResult sorts them by eCPM to find the
     * runner-up placement.
     */
    public abstract List<AdInfo> getAdInfoList();

    // filter counters
    private static HashMap<String, FilterCounter> filterCounters = new HashMap<>();
    public FilterCounter filterCounter;

    /**
     * Per-placement tally of load attempts and of rejections by each filter, reported by
     * reportAggrStrategy.
     */
    public static class FilterCounter {
        public int loadCount = 0;
        public int gdprFilters = 0;
        public int loadingFilters = 0;
        public int initFilters = 0;
        public int intervalFilters = 0;
        public long lastResetTime = 0;

        /**
         * Zeroes every count and stamps lastResetTime with the current time. That timestamp starts
         * the load-period window that checkRequestFilter enforces on new loads.
         */
        public void resetCounters() {
            loadCount = 0;
            gdprFilters = 0;
            loadingFilters = 0;
            initFilters = 0;
            intervalFilters = 0;
            lastResetTime = System.currentTimeMillis();
        }
    }

    public WindMillAdRequest request;
    /**
     * Requests rejected for a null request or an empty placement id since the last resetState.
     * Such requests have no placement, so checkRequestFilter folds them into the next counter it
     * finds.
     */
    private int pldEmptyCount = 0;
    /** How many of the pldEmptyCount rejections are already in a loadCount. */
    private int pldEmptyFolded = 0;

    /**
     * Per-adapter errors of the current load. buildErrorJson serializes them together with the
     * strategy group's error map.
     */
    public Map<String, WMAdapterError> adapterErrors;

    /**
     * checkRequestFilter rejects a new load while this is AdStatusLoading, and resetLoadState sets
     * it back to none.
     */
    public AdStatus adStatus = AdStatus.AdStatusNone;

    public boolean notified = false;
    public boolean readyNotified = false;
    public boolean hasWin = false;
    /**
     * Set once a load failure has been delivered for the current load, so it is delivered only
     * once. Subclasses clear it when a load starts and on destroy.
     */
    public boolean loaded = false;

    /**
     * Held strongly and stored without a null check, unlike the weakly held listeners.
     */
    public AutoAdLoadListener autoLoadListener;

    /**
     * Main-looper handler created lazily by postToMain, and only when the SDK has no handler of
     * its own.
     */
    private Handler handler;


    public void setActivity(Activity activity) {
        // A null activity is ignored and the previous reference kept. The listener setters below
        // instead clear their reference on null.
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
        }
    }

    public void setViewCallback(AdViewCallback viewCallback) {
        if (viewCallback != null)
            callbackRef = new WeakReference<>(viewCallback);
        else
            callbackRef = null;
    }

    public void setAdLifecycleListener(AdLifecycleListener adLifecycleListener) {
        if (adLifecycleListener != null)
            adLifecycleRef = new WeakReference<>(adLifecycleListener);
        else
            adLifecycleRef = null;
    }

    public void setInteractListener(AdInteractListener interactListener) {
        if (interactListener != null)
            interactListenerRef = new WeakReference<>(interactListener);
        else
            interactListenerRef = null;
    }

    public void setAutoLoadListener(AutoAdLoadListener listener) {
        autoLoadListener = listener;
    }

    /**
     * Cancels every pending timeout message (1003, 1004, 1000, 1001) on the given handler. A null
     * handler is ignored.
     */
    private void removeTimeoutMessages(Handler handler) {
        if (handler == null) {
            return;
        }

        handler.removeMessages(1003);
        handler.removeMessages(1004);
        handler.removeMessages(1000);
        handler.removeMessages(1001);
    }

    /**
     * Ends the timeout cycle: the stage goes back to "-1" and the start time to 0, which makes a
     * later startSecondStageTimeout skip, and all pending timeout messages are dropped.
     */
    public void resetTimeout(Handler handler) {
        WMLogUtil.d("----loadAd---动态总超时---" + "重置超时状态（广告加载流程已完成）");

        this.timeoutStage = "-1";
        this.loadStartTime = 0;
        removeTimeoutMessages(handler);
    }

    /**
     * Arms the first stage by posting message 1000 after timeout ms and recording the start time.
     * It does nothing for a null handler, a timeout of zero or less, or when stage "1" is already
     * recorded.
     */
    public void startFirstStageTimeout(Handler handler, int timeout) {
        if (handler == null || timeout <= 0 || "1".equals(timeoutStage)) {
            WMLogUtil.e("----loadAd---动态总超时-设置第一阶段超时失败---" + "timeout1: " + timeout);
            return;
        }

        // A pending 1000 means a first stage is already running. Re-posting it would restart the
        // countdown and lengthen the total time.
        if (handler.hasMessages(1000)) {
            WMLogUtil.e("----loadAd---动态总超时---" + "第一阶段超时消息已存在，跳过重复设置");
            return;
        }

        timeoutStage = "1";
        loadStartTime = System.currentTimeMillis();

        // Any stale 1000 is cleared before the new one is posted, so only one first-stage message
        // can be pending.
        handler.removeMessages(1000);
        handler.sendEmptyMessageDelayed(1000, timeout);
        WMLogUtil.d("----loadAd---动态总超时---" + "设置第一阶段超时---" + "timeout1: " + timeout);
    }

    /**
     * Replaces the pending first-stage message with a second-stage message 1001 whose delay is
     * whatever remains of the total timeout measured from loadStartTime. When nothing remains, it
     * fires the first-stage timeout at once instead.
     */
    public void startSecondStageTimeout(Handler handler, int timeout) {
        if (handler == null || timeout <= 0 || "2".equals(timeoutStage)) {
            WMLogUtil.e("----loadAd---动态总超时---" + "设置第二阶段超时失败---" + "timeout: " + timeout);
            return;
        }

        // With no pending 1000, either the first stage already fired or it was never armed. The
        // stage is reset to "-1" and no second stage is armed.
        if (!handler.hasMessages(1000)) {
            timeoutStage = "-1";
            WMLogUtil.d("----loadAd---动态总超时---" + "第一阶段超时消息不存在（未设置第一阶段超时/第一阶段超时已触发/使用预置分组/缓存超时/广告已加载完成），跳过设置第二阶段超时");
            return;
        }

        // loadStartTime of 0 means resetTimeout ran or no first stage was started, so no remaining
        // time can be computed.
        if (loadStartTime > 0) {
            timeoutStage = "2";
            // Example: a total of 5000 ms with 1200 ms spent gives secondStageTimeout = 3800, so
            // message 1001 fires 3800 ms from now.
            int timePassed = (int) (System.currentTimeMillis() - loadStartTime);
            int secondStageTimeout = timeout - timePassed;

            // The first-stage message is removed before either branch posts, so only one timeout
            // message is pending afterwards.
            handler.removeMessages(1000);

            // Example: a total of 3000 ms with 3400 ms already spent gives -400, so the else
            // branch records stage "1" again and posts 1000 immediately.
            if (secondStageTimeout > 0) {
                handler.sendEmptyMessageDelayed(1001, secondStageTimeout);
                WMLogUtil.d("----loadAd---动态总超时---" + "设置第二阶段超时,移除第一阶段超时---" + "timeout2: " + secondStageTimeout
                        + " 第一阶段消费时间: " + timePassed + " 第二阶段实时总超时时间: " + timeout);
            } else {
                timeoutStage = "1";
                WMLogUtil.e("----loadAd---动态总超时---" + "不设置第二阶段超时,移除第一阶段延迟超时消息，手动发送第一阶段实时超时消息---" + "timeout2: " + secondStageTimeout
                        + " 第一阶段消费时间: " + timePassed + " 第二阶段实时总超时时间: " + timeout);
                handler.sendEmptyMessage(1000);
            }
        } else {
            WMLogUtil.e("----loadAd---动态总超时---" + "未设置第一阶段超时/第一阶段超时已触发/使用预置分组超时/缓存超时/广告已加载完成，不设置第二次超时");
        }
    }

    /**
     * Empty hook for a strategy's load error. Subclasses may override it.
     */
    public void onLoadError(AdStrategy adStrategy, WMAdapterError error) {

    }

    /**
     * Called on the main thread right after an adapter was asked to load a strategy. Nothing is
     * done here; subclasses may override it.
     */
    public void onAdapterLoadStarted(AdStrategy adStrategy, WMAdBaseAdapter adapter) {

    }

    /**
     * Resets the status to none, forgets the ready strategies and clears every waterfall entry's
     * load state. It is used on total timeout, on strategy failure and on no-fill, so a later
     * load starts from scratch.
     */
    public void resetLoadState() {
        adStatus = AdStatus.AdStatusNone;
        if (strategyMap != null) {
            strategyMap.clear();
        }
        if (waterfallList != null) {
            for (AdStrategy strategy : waterfallList) {
                strategy.reset();
            }
        }
    }

    /**
     * Splits strategies by eCPM: a positive integer eCPM goes to tempList, and an empty or zero
     * eCPM goes to pendingList. Example: "12.5" goes to tempList and "0" to pendingList. An eCPM
     * that cannot be parsed throws and ends the loop, leaving later strategies unsorted while
     * earlier ones stay in their lists.
     */
    public void classifyStrategies(List<AdStrategy> strategyList, WindMillAdRequest request) {
        if (strategyList == null){
            return;
        }
        try {
            for (int i = 0; i < strategyList.size(); i++) {
                AdStrategy strategy = strategyList.get(i);
                if (!TextUtils.isEmpty(strategy.getEcpm()) && (int)Double.parseDouble(strategy.getEcpm()) > 0) {
                    tempList.add(strategy);
                } else {
                    pendingList.add(strategy);
                }

            }
        }catch (Exception ignore){
        }
    }

    /**
     * Runs onStrategyResult for one strategy on the given pool. It is skipped when the request is
     * null or already has isLoadToOut set.
     */
    public void runInThreadPool(ExecutorService fixedThreadPool, final int stage, final AdStrategy strategy,
                                final WindMillAdRequest request){
        if (null == fixedThreadPool){
            return;
        }
        try {
            // Exceptions from onStrategyResult are logged inside the task. A rejected submit,
            // which a full pool from createThreadPool can cause, is caught by the outer handler.
            fixedThreadPool.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try {
                        if (request != null && !request.isLoadToOut){
                            onStrategyResult(stage,strategy);
                        }

                    } catch (Exception e) {
                        WMLogUtil.e("------runInThreadPool onStrategyResult e: " + e);
                    }
                    return "完成FutureTask " + strategy.getName();
                }
            });
        } catch (Throwable e) {
            WMLogUtil.e("------initThreadPoolAndRun e: " + e);
        }
    }

    public ExecutorService createThreadPool(String name) {
        // No core threads, at most 40, and a SynchronousQueue that holds no tasks. A submit that
        // finds all 40 threads busy is therefore rejected rather than queued. Idle threads end
        // after 60 s, and every thread carries the same name.
        return new ThreadPoolExecutor(0,
                40,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                runnable -> new Thread(runnable, name));
    }

    /**
     * Empty hook run on the pool by runInThreadPool. Subclasses may override it.
     */
    public void onStrategyResult(int stage, AdStrategy strategy){

    }

    // 构建竞胜出价信息
    private Map<String, Object> buildBidInfo(AdStrategy winStrategy) {
        // Uses the first entry of the bidding list as the losing bid reference, or null when that
        // list is empty or missing.
        AdStrategy bidFailAdStrategy = null;
        if(bidWaterfall != null && bidWaterfall.getBiddingList() != null) {
            List<AdStrategy> waterfall = bidWaterfall.getBiddingList();
            if (waterfall!= null && waterfall.size() > 0)
                bidFailAdStrategy = waterfall.get(0);
        }

        AdStrategy next = null;
        // Uses the waterfall entry right after the winner as the next-price reference. There is
        // none when the winner is last or absent.
        if (waterfallList != null && waterfallList.contains(winStrategy)){
            int index = waterfallList.indexOf(winStrategy);
            if (index + 1 < waterfallList.size())
                next = waterfallList.get(index +1);
        }


        return WMBidUtil.getWinOriginalBidInfo(winStrategy, bidFailAdStrategy, next);
    }

    private void reportLoadError(WindMillAdRequest request, WindMillError error) {
        // Reports a load error point tagged with the scene given by biddingDisabled.
        PointReporter.report("error", "load", request, null, strategyGroup, error.getErrorCode(), "", error.getMessage(), new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object entity) {
                if (entity instanceof PointEntityWind) {
                    ((PointEntityWind) entity).setExecution_scene(biddingDisabled ? "0" : "1");
                }
            }
        });
    }

    /**
     * Checks a load request in a fixed order: parameters, SDK init, privacy, load interval,
     * loading state, and ad count. The first failing check reports its error and names the result.
     * Each rejection except the parameter and ad-count ones also raises the placement's loadCount
     * and that filter's count.
     */
    public FilterResult checkRequestFilter(boolean isOld, WindMillAdRequest request) {
        if (request == null || TextUtils.isEmpty(request.getPlacementId())) {
            // An empty placement has no counter to increment, so the rejection is only remembered
            // in pldEmptyCount.
            pldEmptyCount++;
            reportLoadError(request, WindMillError.ERROR_PLACEMENT_ID_IS_EMPTY);
            return FilterResult.WindFilterParameter;
        }

        // Creates the placement's shared counter on first use, so later filters and startLoad
        // always find one.
        filterCounter = filterCounters.get(request.getPlacementId());
        if (filterCounter == null) {
            filterCounter = new FilterCounter();
            filterCounters.put(request.getPlacementId(), filterCounter);
        }

        // Empty-placement rejections not yet counted are added once, until resetState clears them.
        if (pldEmptyCount > pldEmptyFolded) {
            // Example: two empty-id rejections, then this call. loadCount rises by 2 and
            // pldEmptyFolded becomes 2, so the next call adds nothing until another empty-id
            // rejection arrives.
            filterCounter.loadCount += pldEmptyCount - pldEmptyFolded;
            pldEmptyFolded = pldEmptyCount;
        }

        if (!WindMillAd.sharedAds().isInit()) {
            filterCounter.initFilters++;
            filterCounter.loadCount++;

            // An empty app id means init was never called, which reports ERROR_NOT_INIT. Otherwise
            // ERROR_INIT_EXCEPTION is reported.
            reportLoadError(request, TextUtils.isEmpty(WindMillAd.mAppId) ? WindMillError.ERROR_NOT_INIT : WindMillError.ERROR_INIT_EXCEPTION);
            return FilterResult.WindFilterInit;
        }

        if (!PrivacyConfig.isAllowed()) {
            filterCounter.gdprFilters++;
            filterCounter.loadCount++;

            reportLoadError(request, WindMillError.ERROR_GDPR_DENIED);
            return FilterResult.WindFilterGdpr;
        }

        // Non-old loads are refused within the load period after the last counter reset. Example:
        // a period of 2000 ms with the last reset at T rejects a request at T+500 and accepts one
        // at T+2500. A counter never reset has lastResetTime 0 and passes.
        if (!isOld && WMSdkConfig.sharedInstance().getLoadPeriodTime() + filterCounter.lastResetTime > System.currentTimeMillis()) {
            filterCounter.loadCount++;
            filterCounter.intervalFilters++;

            reportLoadError(request, WindMillError.ERROR_AD_LOAD_FAIL_INTERVAL);
            return FilterResult.WindFilterLoadInterval;
        }

        // A load that is still running blocks a new one.
        if (adStatus == AdStatus.AdStatusLoading) {
            filterCounter.loadCount++;
            filterCounter.loadingFilters++;

            reportLoadError(request, WindMillError.ERROR_AD_LOAD_FAIL_LOADING);
            return FilterResult.WindFilterLoadingBreak;
        }

        // Ad type 5 needs an ad count above zero. This rejection does not touch the counters.
        if (request.getAdType() == 5 && request.getAdCount() <= 0) {
            reportLoadError(request, WindMillError.ERROR_AD_COUNT_IS_EMPTY);
            return FilterResult.WindFilterAdCount;
        }

        return FilterResult.WindFilterKeepGoing;
    }

    // 支持重复初始化的渠道，必要时重置初始化状态
    private void resetInitStatus(WindMillAdRequest request, AdStrategy adStrategy, WMAdBaseAdapter adapter,
                                 WMCustomAdapterProxy proxy) {
        // Resets the proxy's init status so the SDK inits again, but only for channels 21 and 19.
        // The reset is skipped when this load already recorded an init key for the channel, or
        // when the adapter is still initializing.
        int channelId = adStrategy.getChannelId();
        String channelCode = adStrategy.getChannelCode();
        String channelAppId = proxy.getChannelAppId();
        String appId = adStrategy.getAppId();
        String loadId = request.getLoadId();
        // For any other channel the test passes, but the branches below return before the reset.
        if ((channelId != 21 && channelId != 19) || !initKeys.contains(channelCode + "_" + appId + "_" + loadId)) {
            if (channelId == 21) {
                if (adapter.isInitializing()) {
                    return;
                }
                WMLogUtil.d("---initializeChannelAdapter--InitStatus1 " + proxy.getInitStatus() + " " + channelAppId
                        + " " + appId);
            } else {
                if (channelId != 19) {
                    return;
                }
                // Channel 19 re-inits only when both app ids are present and differ. The same app
                // id keeps the existing init.
                if (TextUtils.isEmpty(channelAppId) || TextUtils.isEmpty(appId) || channelAppId.equals(appId)) {
                    WMLogUtil.d("---initializeChannelAdapter--InitStatus3 快手两次appid一致，不重新初始化 ");
                    return;
                }
                boolean initializing = adapter.isInitializing();
                WMLogUtil.d("---initializeChannelAdapter--InitStatus2 快手两次appId不一致"
                        + proxy.getInitStatus() + " " + channelAppId + " " + appId);
                if (initializing) {
                    return;
                }
            }
            proxy.reSetInitStatus();
        }
    }

    /**
     * Returns the adapter for a strategy and starts its channel SDK init. A cached adapter is
     * returned as is unless its channel supports repeat init. Otherwise the class named by
     * className is loaded reflectively, set up with the proxy and connector, initialized, and
     * cached under the strategy's adapter key. Returns null when no proxy exists, when the class
     * does not extend WMAdBaseAdapter at the expected depth, or on any reflection or init
     * exception.
     */
    public WMAdBaseAdapter initializeChannelAdapter(final WindMillAdRequest request, final AdStrategy adStrategy,
                                                    String className, WMAdBaseConnector connector) {
        WMAdBaseAdapter adapter = getAdapter(adStrategy);
        WMCustomAdapterProxy proxy = AdapterProxyManager.getInstance().getProxy(adStrategy);
        if (proxy == null) {
            return null;
        }
        final String appId = adStrategy.getAppId();
        int channelId = adStrategy.getChannelId();
        if (adapter != null) {
            WMLogUtil.d(WMLogUtil.TAG,
                    "---initializeChannelAdapter--find already initialize Adapter: " + adStrategy.getName() + " " + appId + " "
                    + proxy.getInitStatus());
            // Channels without repeat init keep their first instance, so initializeSdk runs at
            // most once per cached adapter.
            if (!adapter.isSupportRepeatInit(channelId)) {
                return adapter;
            }
        }
        try {
            Class<?> adapterClass = Class.forName(className);
            // Only a class whose grandparent is WMAdBaseAdapter, meaning one intermediate adapter
            // class sits between them, is instantiated. Any other class falls through to the
            // failure log and null.
            if (adapterClass.getSuperclass().getSuperclass() == WMAdBaseAdapter.class) {
                if (adapter == null) {
                    adapter = (WMAdBaseAdapter) adapterClass.newInstance();
                }
                // The connector is attached before initializeSdk, including for a reused adapter,
                // so the adapter always reports through the current connector.
                adapter.initWithAdConnector(proxy, connector);
                final boolean repeatInit = adapter.isSupportRepeatInit(channelId);
                if (repeatInit) {
                    resetInitStatus(request, adStrategy, adapter, proxy);
                }
                final WMAdBaseAdapter initAdapter = adapter;
                // The listener runs on init completion. It records the init key for repeat-init
                // channels and reports the platform init point with adapter and channel SDK
                // versions.
                adapter.initializeSdk(WindMillAd.sharedAds().getContext(), adStrategy, new WMCustomAdapterProxy.InitListener() {
                    @Override
                    public void onInit() {
                        final String loadId = request.getLoadId();
                        String channelCode = adStrategy.getChannelCode();
                        if (repeatInit) {
                            initKeys.add(channelCode + "_" + appId + "_" + loadId);
                        }
                        WMLogUtil.d("---initializeChannelAdapter--point start " + adStrategy.getName());
                        PointReporter.report("platform_aggre_init", request, adStrategy, strategyGroup,
                                new PointReporter.PointExtraCallback() {
                            @Override
                            public void onAddExtra(Object entity) {
                                if (entity instanceof PointEntityWind) {
                                    PointEntityWind point = (PointEntityWind) entity;
                                    point.setLoad_id(loadId);
                                    point.setAdapter_version(String.valueOf(initAdapter.getAdapterVersion()));
                                    point.setNetwork_version(String.valueOf(initAdapter.getChannelSdkVersion()));
                                }
                            }
                        });
                    }
                });
                // The adapter is cached before init completes, so getAdapter finds it even while
                // init is still running.
                if (adapterMap != null) {
                    adapterMap.put(adStrategy.getAdapterKey(), adapter);
                }
                return adapter;
            }
        } catch (Exception e) {
            WMLogUtil.e("---initializeChannelAdapter--Exception " + e.getMessage());
        }
        WMLogUtil.d("initializeChannelAdapter: " + adStrategy.getName() + " cls: " + className + " failed!");
        return null;
    }

    public void clearInitFailAdapter(String adapterKey) {
        // Drops a cached adapter whose init failed, so the next initializeChannelAdapter builds a
        // fresh one. An empty key is ignored.
        if (adapterMap != null && !TextUtils.isEmpty(adapterKey)) {
            WMLogUtil.d(WMLogUtil.TAG, "clearInitFailAdapter:" + adapterKey);
            adapterMap.remove(adapterKey);
        }
    }


    /**
     * 校验adapter 的版本
     */
    public WMAdapterError checkAdapterVersion(WMAdBaseAdapter adapter, AdStrategy adStrategy){
        // Custom adapters are checked against the custom base version, and built-in ones against
        // the minimum for their channel. Returns an error when the adapter's version is lower, and
        // null when it is accepted.
        if (adStrategy.isCustomAdapter()){
            if(adapter.getBaseOnToBidCustomVersion() < AdapterResolver.getCustomAdapterVersion()){
                WMLogUtil.e(adStrategy.getName()+"custom adapter version is error!");
                return new WMAdapterError(WindMillError.ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR.getErrorCode(),
                        WindMillError.ERROR_AD_CUSTOM_ADAPTER_VERSION_ERROR.getMessage());
            }
        }else if(adapter.getAdapterVersion() < AdapterResolver.getAdapterVersion(adStrategy.getChannelId())){
            WMLogUtil.e(adStrategy.getName()+"adapter version is error!");
            return new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_VERSION_ERROR.getErrorCode(),
                    WindMillError.ERROR_AD_ADAPTER_VERSION_ERROR.getMessage());
        }
        return null;

    }


    public boolean isSupportPreload() {
        // Preload is off in this class. Subclasses may override this.
        return false;
    }

    /**
     * Decides whether a source that just filled may be shown before higher-priced sources settle.
     * Higher-priced sources with ready-to-out enabled are walked in sorted order. Failed ones are
     * skipped, a fail-ready one allows it, and any other one that is still pending blocks it.
     */
    public boolean isWhenSuccessCanReadyToOut(StrategyManager strategyGroup, AdStrategy adStrategy) {
        boolean canReady = true;
        try {
            List<AdStrategy> higherList = new ArrayList<>();
            if (strategyGroup != null) {
                List<AdStrategy> sortedList = strategyGroup.getSortedList();
                // A strategy missing from the sorted list gathers no higher sources and is
                // allowed.
                if (sortedList != null && sortedList.contains(adStrategy)) {
                    for (int i = 0; i < sortedList.size(); i++) {
                        AdStrategy item = sortedList.get(i);
                        if (item.isReadyToOutEnabled() && Double.parseDouble(item.getBidPrice()) > Double.parseDouble(adStrategy.getBidPrice())) {
                            higherList.add(item);
                        }
                    }
                }
            }
            // Example: higher sources [A failed, B pending] skip A and stop at B, giving false. [A
            // failed, C fail-ready] stop at C, giving true.
            if (higherList.size() > 0) {
                int i = 0;
                while (i < higherList.size()) {
                    AdStrategy item = higherList.get(i);
                    if (item.isLoadFailed()) {
                        i++;
                        continue;
                    }
                    if (item.isFailReady()) {
                        break;
                    }
                    canReady = false;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WMLogUtil.i("-----isWhenSuccessCanReadyToOut----" + canReady);
        return canReady;
    }

    /**
     * When the failing source has ready-to-out enabled, returns the first fail-ready source in
     * sorted order. It returns null when there is none or the source is missing from the sorted
     * list.
     */
    public AdStrategy findWhenFailReadyToOut(StrategyManager strategyGroup, AdStrategy adStrategy) {
        AdStrategy readyStrategy = null;
        try {
            if (adStrategy.isReadyToOutEnabled()) {
                List<AdStrategy> readyList = new ArrayList<>();
                if (strategyGroup != null) {
                    List<AdStrategy> sortedList = strategyGroup.getSortedList();
                    if (sortedList != null && sortedList.contains(adStrategy)) {
                        for (int i = 0; i < sortedList.size(); i++) {
                            AdStrategy item = sortedList.get(i);
                            if (item.isFailReady()) {
                                readyList.add(item);
                            }
                        }
                    }
                }
                if (readyList.size() > 0) {
                    readyStrategy = readyList.get(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        WMLogUtil.i("-----isWhenFailCanReadyToOut---" + readyStrategy);
        return readyStrategy;
    }

    /**
     * Builds a JSON array of single-entry name-to-error maps from adapterErrors and then from the
     * group's error map. Returns "" when anything throws, including when adapterErrors is null.
     */
    public String buildErrorJson(){
        try {
            List<Map<String, String>> errors = new ArrayList<>();
            // The keys are copied first, so entries added meanwhile do not disturb the walk, and
            // an entry removed meanwhile is skipped by the null check.
            CopyOnWriteArraySet<String> curAdapters = new CopyOnWriteArraySet<String>(adapterErrors.keySet());
            for (String name : curAdapters) {
                final WMAdapterError error = adapterErrors.get(name);
                if (error != null) {
                    Map<String, String> errorItem = new HashMap<>();
                    errorItem.put(name, error.toString());
                    errors.add(errorItem);
                }
            }

            // 将新版本的错误日志也加入
            if (strategyGroup != null){
                Map<String, WMAdapterError> newErrors = strategyGroup.getErrorMap();
                if (null != newErrors && !newErrors.isEmpty()){
                    CopyOnWriteArraySet<String> newCurAdapters = new CopyOnWriteArraySet<>(newErrors.keySet());
                    for (String name : newCurAdapters) {
                        final WMAdapterError error = newErrors.get(name);
                        if (error != null) {
                            Map<String, String> errorItem = new HashMap<>();
                            errorItem.put(name, error.toString());
                            errors.add(errorItem);
                        }
                    }
                }
            }

            return JSONSerializer.Serialize(errors);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Clears the empty-id counts, loadedKeys and the current placement's counters. The counter
     * reset also restarts the load-interval window.
     */
    private void resetState() {
        pldEmptyCount = 0;
        pldEmptyFolded = 0;
        loadedKeys.clear();
        FilterCounter counter = this.filterCounter;
        if (counter != null) {
            counter.resetCounters();
        }
    }

    /**
     * Reports the request_aggre_strategy point with the placement's filter counts and custom info,
     * then resets those counts. load_count is sent as the stored count plus one for this request.
     */
    public void reportAggrStrategy(final WindMillAdRequest request, final String loadId) {
        PointReporter.report("request_aggre_strategy", request, new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) entity;
                    point.setLoad_count(String.valueOf(filterCounter.loadCount + 1));
                    point.setLoading_filters(String.valueOf(filterCounter.loadingFilters));
                    point.setGdpr_filters(String.valueOf(filterCounter.gdprFilters));
                    point.setInterval_filters(String.valueOf(filterCounter.intervalFilters));
                    point.setPldempty_filters(String.valueOf(pldEmptyCount));
                    point.setInit_filters(String.valueOf(filterCounter.initFilters));
                    point.setLoad_id(request.getLoadId());
                    point.setIs_enter_sdk("1");
                    // Request options are attached only for ad type 1, and the feed count only for
                    // ad type 5.
                    if (request.getAdType() == 1) {
                        Map<String, String> options = point.getOptions();
                        options.put("request_options", point.toJsonString(request.getOptions()));
                    }
                    if (!TextUtils.isEmpty(loadId)) {
                        point.setStrategy_stage(loadId);
                    }
                    if (request.getAdType() == 5) {
                        point.setFeed_cnt(String.valueOf(request.getAdCount()));
                    }
                    try {
                        if (AdEventReporter.getInstance().getCustomInfo() != null) {
                            String customInfo = JSONSerializer.Serialize(AdEventReporter.getInstance().getCustomInfo());
                            if (!TextUtils.isEmpty(customInfo)) {
                                point.setCustom_info(customInfo);
                            }
                        }
                        String posId = request.getPlacementId();
                        Map map = null;
                        // Position custom info comes from the strategy group when one exists.
                        // Otherwise it comes from the event reporter for this placement id.
                        StrategyManager group = getStrategyGroup();
                        if (group != null) {
                            map = group.getPositionCustomInfo();
                        } else {
                            if (!TextUtils.isEmpty(posId) && AdEventReporter.getInstance().getPositionCustomInfo(posId) != null) {
                                map = AdEventReporter.getInstance().getPositionCustomInfo(posId);
                            }
                        }

                        if (map != null) {
                            String serialize = JSONSerializer.Serialize(map);
                            point.setAd_position_custom_info(serialize);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        resetState();
    }

    /**
     * Reports a callback_error point describing the failing strategy, or the waterfall when no
     * strategy is given. The timer stage is added for timeout errors. Afterwards, lose notices and
     * bid-fail results are sent unless sending is disabled on the bid waterfall.
     */
    public void reportCallbackError(final AdStrategy adStrategy, final Waterfall waterfall, final String loadId, final WindMillAdRequest request, final WindMillError error, final String stage) {
        PointReporter.report("callback_error", "ready", request, adStrategy, strategyGroup, error.getErrorCode(), "", error.getMessage(), new PointReporter.PointExtraCallback() {
            @Override
            public void onAddExtra(Object entity) {
                if (entity instanceof PointEntityWind) {
                    PointEntityWind point = (PointEntityWind) entity;
                    point.setLoad_id(loadId);
                    if (error == WindMillError.ERROR_LOAD_AD_TIME_OUT && !TextUtils.isEmpty(stage))
                        point.getOptions().put("timer_stage", stage);

                    if (TextUtils.isEmpty(point.getSdk_operation_bid_type()) && strategyGroup != null)
                        point.setSdk_operation_bid_type(String.valueOf(strategyGroup.getStage()));

                    if (adStrategy != null) {
                        point.setGroup_id(String.valueOf(adStrategy.getGroupId()));
                        point.setRule_id(adStrategy.getRuleId());
                        point.setAb_test(String.valueOf(adStrategy.getAbTest()));
                        point.setTraffic_weight(String.valueOf(adStrategy.getTrafficWeight()));
                        point.setExperiment_id(String.valueOf(adStrategy.getExperimentId()));
                        point.setSub_experiment_id(String.valueOf(adStrategy.getSubExperimentId()));
                        if (adStrategy.getAdType() == 5) {
                            point.setTemplate_type(String.valueOf(adStrategy.getTemplateType()));
                        }
                    } else if (waterfall != null) {
                        point.setGroup_id(waterfall.strategy_id);
                        point.setRule_id(waterfall.rule_id);
                        if (waterfall.strategy_waterfall!=null){
                            point.setAb_test(String.valueOf(waterfall.strategy_waterfall.ab_flag));
                            point.setExperiment_id(String.valueOf(waterfall.strategy_waterfall.experiment_id));
                            point.setSub_experiment_id(String.valueOf(waterfall.strategy_waterfall.sub_experiment_id));
                        }
                    }
                }
            }
        });
        // The point is always reported. Only the lose and bid-fail notices depend on sendEnabled,
        // and a null bid waterfall lets them go out.
        if (bidWaterfall != null && !bidWaterfall.sendEnabled) {
            return;
        }
        WMLogUtil.i("--------logCallBackError:");
        notifyLosses(request,adStrategy,loadId);
        notifyBidResultFail();
    }

    /**
     * Reports hb_lose "low_price" points for bidding sources ranked after the winner with a lower
     * bid price, plus every source in the bidding list. Only unhandled sources with send state 0
     * are reported. Unlike reportTimeoutLoss, this method does not mark them handled.
     */
    public void reportS2sLoss(final WindMillAdRequest request, List<AdStrategy> adStrategies, AdStrategy winStrategy, final String loadId){
        WMLogUtil.i("-------s2sLossTracking " + winStrategy.getPlacementId());
        List<AdStrategy> filterWaterfall = new ArrayList<>();
        if (adStrategies != null && adStrategies.size() > 0){
            int winIndex = adStrategies.indexOf(winStrategy);
            if (winIndex != -1) {
                for (int i = winIndex + 1; i < adStrategies.size(); i++) {
                    AdStrategy adStrategy = adStrategies.get(i);
                    // ecpmIsBigger becomes true only when the candidate's bid price is lower than
                    // the winner's. A price that cannot be parsed leaves it false and the
                    // candidate is left out.
                    boolean ecpmIsBigger = false;
                    String adStrategyPrice = adStrategy.getBidPrice();
                    String winStrategyPrice = winStrategy.getBidPrice();
                    try {
                        if (Double.parseDouble(adStrategyPrice) < Double.parseDouble(winStrategyPrice)) {
                            ecpmIsBigger = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (adStrategy.getHbType() == 1 && ecpmIsBigger) {
                        filterWaterfall.add(adStrategy);
                    }
                }
            }
        }
        // Bidding-list sources are added without a price check, so each of them is a candidate
        // regardless of price.
        if (bidWaterfall != null && bidWaterfall.getBiddingList() != null) {
            filterWaterfall.addAll(bidWaterfall.getBiddingList());
        }

        if (filterWaterfall.size() > 0) {
            for (int i = 0; i < filterWaterfall.size(); i++) {
                AdStrategy adStrategy = filterWaterfall.get(i);
                if (adStrategy.getHbType() == 1 && !adStrategy.handled) {
                    if (TextUtils.isEmpty(adStrategy.getLoadId())) {
                        adStrategy.setLoadId(loadId);
                    }
                    if (adStrategy.getSendState() == 0) {
                        PointReporter.report("hb_lose" , request , adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
                            @Override
                            public void onAddExtra(Object entity) {
                                if (entity instanceof PointEntityWind) {
                                    PointEntityWind point = (PointEntityWind) entity;
                                    point.setSub_category("low_price");
                                    point.setLoad_id(loadId);
                                    point.setWin_platform(winStrategy.getName());
                                    point.setHigher_price(String.valueOf(winStrategy.getEcpm()));
                                    if (adStrategy.getBidUrls() != null) {
                                        point.setHb_id(adStrategy.getBidUrls().getHbId());
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    // 超时后对未处理的竞价广告源上报竞败
    public void reportTimeoutLoss(final WindMillAdRequest request, List<AdStrategy> adStrategies, final String loadId) {
        // adStrategies must not be null, because addAll would throw before any report is made.
        List<AdStrategy> filterWaterfall = new ArrayList<>();
        filterWaterfall.addAll(adStrategies);
        if (bidWaterfall != null && bidWaterfall.getBiddingList() != null) {
            filterWaterfall.addAll(bidWaterfall.getBiddingList());
        }

        if (filterWaterfall.size() > 0) {
            for (int i = 0; i < filterWaterfall.size(); i++) {
                final AdStrategy adStrategy = filterWaterfall.get(i);
                if (adStrategy.getHbType() == 1 && !adStrategy.handled) {
                    // Marking the source handled first keeps notifyLosses and reportPriceLoss from
                    // sending it a second lose result.
                    adStrategy.handled = true;
                    if (TextUtils.isEmpty(adStrategy.getLoadId())) {
                        adStrategy.setLoadId(loadId);
                    }
                    if (adStrategy.getSendState() == 0) {
                        PointReporter.report("hb_lose", request, adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
                            @Override
                            public void onAddExtra(Object entity) {
                                if (entity instanceof PointEntityWind) {
                                    PointEntityWind point = (PointEntityWind) entity;
                                    point.setSub_category("time_out");
                                    point.setLoad_id(loadId);
                                    if (adStrategy.getBidUrls() != null) {
                                        point.setHb_id(adStrategy.getBidUrls().getHbId());
                                    }
                                }
                            }
                        });
                    }
                    // Server-side bidders also receive their lose URL. The URL is cleared
                    // afterwards so later passes send nothing more.
                    if (adStrategy.isS2s() && adStrategy.getBidUrls() != null) {
                        String loseUrl = adStrategy.getBidUrls().getLoseUrl();
                        WMLogUtil.d("----------getHbResponse loseUrl " + loseUrl + " ");
                        TrackUtil.send(loseUrl, "lose", adStrategy, request);
                        adStrategy.getBidUrls().setLoseUrl("");
                    }
                }
            }
        }
    }

    public void s2sWinTracking(final WindMillAdRequest request,final AdStrategy winStrategy,final String loadId){
        // Sends hb_win "start" at most once per bidding source. winTracked guards it against
        // repeat calls, such as from selectReusableStrategy.
        if (winStrategy.getHbType() == 1 && !winStrategy.winTracked) {
            winStrategy.winTracked = true;
            WMLogUtil.i("-------s2sWinTracking " +winStrategy.getPlacementId());
            PointReporter.report("hb_win" , request , winStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
                @Override
                public void onAddExtra(Object entity) {
                    if (entity instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) entity;
                        point.setSub_category("start");
                        point.setLoad_id(loadId);
                        if (winStrategy.getBidUrls() != null)
                            point.setHb_id(winStrategy.getBidUrls().getHbId());
                    }
                }
            });
        }
    }

    /**
     * 当广告缓存成功后回调
     */
    public void notifyCallbackReady(final WMAdBaseAdapter adapter, final AdStrategy strategy, final String loadId, final WindMillAdRequest request) {
        // Settles a fill: it reports callback_ready, records the winner, and sends win or loss
        // results by winner kind. A client-bid winner is notified directly, with channel 16
        // entries in the waterfall handled separately. A server-side winner gets its win URL sent
        // and every waterfall entry is notified. A plain waterfall winner notifies each bidding
        // entry of its loss. Every path then runs the channel 16 pass, price-loss reports and lose
        // notices, and finally tells the bidding list it lost.
        try {
            callbackReady = true;
            PointReporter.report("callback_ready",request, strategy, strategyGroup, new PointReporter.PointExtraCallback() {
                @Override
                public void onAddExtra(Object entity) {
                    if (entity instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) entity;
                        point.setLoad_id(loadId);
                        point.setCurrency_coefficient(String.valueOf(strategy.getCurrencyCoefficient()));
                        Float rate = strategy.getExchangeRate();
                        if (rate != null) {
                            point.setExchange_rate(String.valueOf(rate));
                        }
                        if (bidWaterfall != null) {
                            point.setLoad_model(String.valueOf(bidWaterfall.loadModel));
                            point.setConcurrent_count(String.valueOf(bidWaterfall.concurrentCount));
                        }
                    }
                }
            });
            // With sending disabled, only the ready point is reported. hasWin and winStrategy stay
            // unset, so notifyWinIfReady sends nothing later.
            if (bidWaterfall != null && !bidWaterfall.sendEnabled) {
                return;
            }
            hasWin = true;
            AdStrategy lostStrategy = null;
            winStrategy = strategy;
            // 竞价
            if (strategy.isBidding()) {
                AdStrategy biddingWinStrategy = strategy;
                // A channel 16 winner gets its result through the loop below rather than through
                // notifyWinResult.
                if (biddingWinStrategy.getChannelId() != 16){
                    notifyWinResult(biddingWinStrategy, adapter);
                }

                // 回调广点通填充结果
                for (int i = 0; i < waterfallList.size(); i++) {
                    AdStrategy item = waterfallList.get(i);
                    // resultSent is set only when an adapter exists, so a channel 16 entry without
                    // an adapter can still be notified later.
                    if (!item.resultSent && item.getChannelId() == 16) {
                        notifyBiddingResult(biddingWinStrategy, strategy, item);
                        if (getAdapter(item) != null) {
                            item.resultSent = true;
                        }
                    }
                }
                // For a client-bid win, the winner itself is passed as the loss reference to
                // notifyGdtResults and the bidding-list loop.
                lostStrategy = strategy;
            } else if (strategy.isS2s()) {
                s2sWinSendUrl(request, strategy);

                if (waterfallList != null && waterfallList.size() > 1) {
                    for (int i = 0; i < waterfallList.size(); i++) {
                        AdStrategy item = waterfallList.get(i);
                        notifyBiddingResult(strategy, null, item);
                    }
                }
            } else {
                // A waterfall win notifies each bidding entry of its loss. The last bidding entry
                // passed becomes the loss reference for the non-bidding entries that follow it.
                AdStrategy waterfallWinStrategy = strategy;
                // 优先
                if (waterfallList != null && !waterfallList.isEmpty()) {
                    for (int i = 0; i < waterfallList.size(); i++) {
                        AdStrategy item = waterfallList.get(i);
                        if (item.isBidding()) {
                            WMAdBaseAdapter gdtAdapter = getAdapter(item);
                            if (gdtAdapter != null) {
                                // A channel 16 bidder with eCPM "0" gets a no-ad notice carrying
                                // the winner's price and load id, not a loss result. Other bidders
                                // with eCPM "0" are not notified here.
                                if ("0".equals(item.getEcpm())) {
                                    if (item.getChannelId() == 16) {
                                        Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(waterfallWinStrategy, item, item);
                                        noBuyerInfo.put("placementId", item.getPlacementId());
                                        noBuyerInfo.put("winPrice",waterfallWinStrategy.getEcpm());
                                        noBuyerInfo.put("loadId",waterfallWinStrategy.getLoadId());
                                        noBuyerInfo.putAll(item.getCustomParams());
                                        item.resultSent = true;
                                        gdtAdapter.gdtNoadNotify(item.noticeId, (HashMap<String, Object>) noBuyerInfo);
                                    }
                                } else {
                                    Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(waterfallWinStrategy, item, item);
                                    WMLogUtil.i("-------NotifyAdapterResult: posId " + item.getPlacementId() + " " + item.isBidding() + " " + item.getEcpm());
                                    fillHBAdInfo(item,noBuyerInfo,waterfallWinStrategy);
                                    gdtAdapter.notifyAdapterBiddingResult(false, waterfallWinStrategy.getEcpm(),noBuyerInfo);
                                }
                            }
                            // 走到了竞价  后面的优先不需要回调竞败
                            lostStrategy = item;
                            continue;
                        }
                        // Non-bidding entries go through notifyBiddingResult, which acts only on
                        // channel 16 entries.
                        notifyBiddingResult(waterfallWinStrategy, lostStrategy, item);
                    }
                }
            }

            // Runs after the branch so that channel 16 entries the loops above did not reach are
            // notified. It also removes the winner from the group's strategy list.
            notifyGdtResults(strategy, lostStrategy);

            // reportPriceLoss runs before notifyLosses. Sources it marks handled are then skipped
            // by notifyLosses.
            reportPriceLoss(request, waterfallList,strategy, loadId);

            notifyLosses(request,strategy,loadId);

            // 当广告缓存成功后，竞败掉其他竞价渠道
            if (bidWaterfall != null && bidWaterfall.getBiddingList() != null) {
                // Every bidder in the bidding list with a cached adapter is told it lost at the
                // winner's eCPM. These bidders are not checked against any handled flag.
                List<AdStrategy> biddingWaterfall = bidWaterfall.getBiddingList();
                WMLogUtil.i("-------NotifyAdapterResult: size " + biddingWaterfall.size() + " "+strategy.getPlacementId());
                if (biddingWaterfall.size() > 0) {

                    for (int i = 0; i < biddingWaterfall.size(); i++) {
                        AdStrategy item = biddingWaterfall.get(i);
                        WMLogUtil.i("-------NotifyAdapterResult:  " + item.getPlacementId() + " " + item.isBidding() );
                        if (item.isBidding()) {
                            WMAdBaseAdapter bidAdapter = getAdapter(item);
                            if (bidAdapter != null) {
                                Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(strategy, lostStrategy, item);
                                fillHBAdInfo(item,noBuyerInfo,strategy);
                                bidAdapter.notifyAdapterBiddingResult(false, strategy.getEcpm(), noBuyerInfo);
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 竞价胜出后回调竞胜结果
    private void notifyWinResult(AdStrategy winStrategy, WMAdBaseAdapter adapter) {
        // Tells the winning bidder's adapter it won. The runner-up is the AdInfo with the
        // second-highest integer eCPM, matched to a waterfall entry by placement id. When there is
        // no match, the first bidding-list source is used.
        Map<String, Object> winInfo = buildBidInfo(winStrategy);
        List<AdInfo> adInfoList = new ArrayList<>();
        adInfoList.addAll(getAdInfoList());
        // Descending order by truncated eCPM. An eCPM that cannot be parsed throws out of this
        // method into the caller's catch.
        Collections.sort(adInfoList, new Comparator<AdInfo>() {
            @Override
            public int compare(AdInfo info1, AdInfo info2) {
                return compareInts((int) Double.parseDouble(info2.geteCPM()), (int) Double.parseDouble(info1.geteCPM()));
            }
        });

        AdStrategy secondStrategy = null;
        if (adInfoList.size() > 1) {
            for (int i = 0; i < waterfallList.size(); i++) {
                AdStrategy item = waterfallList.get(i);
                // Needs at least two AdInfo entries. With one or none, the runner-up comes from
                // the bidding list.
                if (adInfoList.get(1).getNetworkPlacementId().equals(item.getPlacementId())) {
                    secondStrategy = item;
                    break;
                }
            }
        }
        if (secondStrategy == null) {
            if (bidWaterfall != null && bidWaterfall.getBiddingList() != null) {
                List<AdStrategy> biddingWaterfall = bidWaterfall.getBiddingList();
                if (biddingWaterfall.size() > 0) {
                    secondStrategy = biddingWaterfall.get(0);
                }
            }
        }
        WMLogUtil.i("-----winNotify:" + winStrategy.getPlacementId() + " " + (secondStrategy != null));
        // Material info is added only for native template bids, and only when the runner-up's
        // adapter holds native data.
        fillHBAdInfo(winStrategy, winInfo, secondStrategy);
        adapter.notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winInfo);
    }


    /**
     * 洗牌竞败通知
     */
    private void notifyBidResultFail(){
        // Sends bid results when no source won. Each bidder in the waterfall gets either a
        // zero-price loss, when its adapter is ready, or a no-ad notice. The most recent bidder
        // then serves as the reference for the non-bidding entries that follow. Finally, each
        // source in the bidding list gets a zero-price loss.
        try {
            AdStrategy winStrategy = null;
            if (waterfallList != null && waterfallList.size() > 0){
                for (int i = 0; i< waterfallList.size(); i++){
                    AdStrategy lossStrategy = waterfallList.get(i);
                    WMLogUtil.i("--------notifyBidResultFail: lossStrategy "+waterfallList.size()+lossStrategy);
                    // Bidders without a cached adapter are skipped, but they still become the
                    // reference for later entries.
                    if(lossStrategy.isBidding()){
                        WMAdBaseAdapter lossAdapter = getAdapter(lossStrategy);
                        if (lossAdapter != null){
                            WMLogUtil.i("----------notifyAdapterBiddingResult 4444");
                            if (lossAdapter.isReady()){
                                lossAdapter.notifyAdapterBiddingResult(false,"0",WMBidUtil.getLossOriginalBidInfo(null,lossStrategy,lossStrategy));
                            }else {
                                Map<String, Object> loss = WMBidUtil.getLossOriginalBidInfo(null,lossStrategy,lossStrategy);
                                loss.put("placementId",lossStrategy.getPlacementId());
                                loss.putAll(lossStrategy.getCustomParams());
                                loss.put("loadId",lossStrategy.getLoadId());
                                lossAdapter.gdtNoadNotify(lossStrategy.noticeId, (HashMap<String, Object>) loss);
                            }
                        }
                        winStrategy = lossStrategy;
                    }else {
                        if (getAdapter(lossStrategy) != null && getAdapter(lossStrategy).isReady()){
                            notifyBiddingResult(null,winStrategy,lossStrategy);
                            continue;
                        }
                        try {
                            Map<String, Object> lossOriginalBidInfo = WMBidUtil.getLossOriginalBidInfo(null, winStrategy, lossStrategy);
                            lossOriginalBidInfo.put("placementId", lossStrategy.getPlacementId());
                            lossOriginalBidInfo.put("loadId",lossStrategy.getLoadId());
                            lossOriginalBidInfo.putAll(lossStrategy.getCustomParams());
                            getAdapter(lossStrategy).gdtNoadNotify(lossStrategy.noticeId, (HashMap<String, Object>) lossOriginalBidInfo);
                        }catch (Exception ignore){
                        }
                    }
                }
            }

            // Bidding-list sources are told they lost at "0", with the last waterfall bidder seen
            // as the reference.
            if (bidWaterfall != null && bidWaterfall.getBiddingList() != null) {
                List<AdStrategy> biddingWaterfall = bidWaterfall.getBiddingList();

                if (biddingWaterfall.size() > 0) {

                    for (int i = 0; i < biddingWaterfall.size(); i++) {
                        AdStrategy item = biddingWaterfall.get(i);
                        if (item.isBidding()) {
                            WMAdBaseAdapter bidAdapter = getAdapter(item);
                            if (bidAdapter != null) {
                                Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(null, winStrategy, item);
                                WMLogUtil.i("----------notifyAdapterBiddingResult 555");
                                bidAdapter.notifyAdapterBiddingResult(false, "0", noBuyerInfo);
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            WMLogUtil.i("-------notifyBidResultFail: e:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends lose results to every unhandled bidding source in tempList and the group's strategy
     * list, and a no-ad notice to every unhandled pending source. It then removes all of them from
     * waterfallList and empties both lists. Server-side losers get a lose URL with the auction
     * price filled in, and client bidders get a loss result through their adapter.
     */
    public void notifyLosses(WindMillAdRequest request,AdStrategy winStrategy,String loadId){
        // The group's strategies are merged into tempList without duplicates, so a source present
        // in both is notified only once.
        if (strategyGroup != null && strategyGroup.getStrategyList() != null){
            List<AdStrategy> strategyList = strategyGroup.getStrategyList();
            for (int i = 0; i < strategyList.size(); i++) {
                if (!tempList.contains(strategyList.get(i))) {
                    tempList.add(strategyList.get(i));
                }
            }
        }

        if (!tempList.isEmpty()) {
            for (int i = 0; i < tempList.size(); i++) {
                AdStrategy strategy = tempList.get(i);
                if (strategy.getHbType() == 1 && !strategy.handled) {
                    // The source is marked handled before any check that may skip it, so a source
                    // skipped for lacking bid URLs is not retried later.
                    strategy.handled = true;
                    if (TextUtils.isEmpty(strategy.getLoadId())) {
                        strategy.setLoadId(loadId);
                    }
                    String loseUrl;
                    // This branch covers server-side losers facing a different winner. A null
                    // winner, or one with the same placement, takes the else branch.
                    if (strategy.isS2s() && winStrategy != null && !strategy.getPlacementId().equals(winStrategy.getPlacementId())) {
                        if (strategy.getBidUrls() == null) {
                            continue;
                        }
                        loseUrl = strategy.getBidUrls().getLoseUrl();
                        if (!TextUtils.isEmpty(loseUrl)) {
                            // A channel 16 winner puts its own eCPM into the price macro. Any
                            // other winner's eCPM is scaled by MUtil.getRandom() / 100. A price
                            // that cannot be parsed leaves the macro in place.
                            if (winStrategy.getChannelId() == 16) {
                                loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                            } else {
                                try {
                                    String price = winStrategy.getEcpm();
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice("" + MUtil.getRandom() * (int) Double.parseDouble(price) / 100));
                                } catch (Exception e) {

                                }
                            }
                        }
                        HashMap<String, Object> paramas = new HashMap<>();
                        paramas.put(WMBidUtil.ECPM, winStrategy.getEcpm());
                        if (winStrategy.isS2s()) {
                            paramas.put("sBidType", "1");
                        }
                        paramas.put(WMBidUtil.WINNER_CHANNEL, "" + winStrategy.getChannelId());
                        // The adapter may rewrite the lose URL with the winner's channel and eCPM.
                        if (getAdapter(strategy) != null)
                            loseUrl = getAdapter(strategy).getS2sResultUrl(false, loseUrl, paramas);
                        // An empty lose URL has nothing to send, so this strategy is skipped.
                        if (TextUtils.isEmpty(loseUrl)) {
                            continue;
                        }
                    } else {
                        if (strategy.getBidUrls() == null) {
                            continue;
                        }
                        // Client bidders get a loss result through their adapter instead of a URL,
                        // and the loop moves on. A bidder without an adapter throws and is
                        // skipped.
                        if (!strategy.isS2s()) {
                            Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, null, strategy);
                            String ecpm = strategy.getEcpm();
                            try {
                                // The reported price is raised to the bid floor when the floor is
                                // higher. Example: floor 30 and eCPM "12.4" truncate to 12 < 30,
                                // so "30" is sent. Without a winner, the same value also fills
                                // WIN_ECPM.
                                if (strategy.getBidFloor() > 0 && !TextUtils.isEmpty(ecpm) && strategy.getBidFloor() > (int) Double.parseDouble(ecpm)) {
                                    ecpm = "" + strategy.getBidFloor();
                                }
                                noBuyerInfo.put(WMBidUtil.ECPM, ecpm);
                                if (winStrategy == null)
                                    noBuyerInfo.put(WMBidUtil.WIN_ECPM, ecpm);
                                getAdapter(strategy).notifyAdapterBiddingResult(false, ecpm, noBuyerInfo);
                            } catch (Exception e) {
                                continue;
                            }
                            continue;
                        }
                        loseUrl = strategy.getBidUrls().getLoseUrl();
                        if (!TextUtils.isEmpty(loseUrl)) {
                            if (winStrategy != null && winStrategy.getChannelId() == 16) {
                                loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                            } else {
                                try {
                                    // With a winner, the price is getRandom() * truncated eCPM /
                                    // 100. Example: 90 and "50.8" give 90 * 50 / 100 = 45. Without
                                    // a winner the price is 0, or the bid floor when it is
                                    // positive.
                                    int random = winStrategy != null ? MUtil.getRandom() * (int) Double.parseDouble(winStrategy.getEcpm()) / 100 : 0;
                                    if (strategy.getBidFloor() > 0 && winStrategy == null) {
                                        random = strategy.getBidFloor();
                                    }
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice("" + random));
                                } catch (Exception e) {

                                }
                            }
                        }
                        // Without a winner, the winner channel is "0" and the source's own eCPM is
                        // sent, plus its bid floor as the winner price when one is set.
                        HashMap<String, Object> paramas = new HashMap<>();
                        if (winStrategy != null) {
                            paramas.put(WMBidUtil.WINNER_CHANNEL, "" + winStrategy.getChannelId());
                            paramas.put(WMBidUtil.ECPM, winStrategy.getEcpm());
                        } else {
                            paramas.put(WMBidUtil.WINNER_CHANNEL, "0");
                            paramas.put(WMBidUtil.ECPM, strategy.getEcpm());
                            if (strategy.getBidFloor() > 0) {
                                paramas.put(WMBidUtil.WINNER_ECPM, "" + strategy.getBidFloor());
                            }
                        }
                        if (getAdapter(strategy) != null)
                            loseUrl = getAdapter(strategy).getS2sResultUrl(false, loseUrl, paramas);
                    }
                    // The lose URL is cleared after sending, so a later pass cannot send it again.
                    TrackUtil.send(loseUrl, "lose", strategy, request);
                    strategy.getBidUrls().setLoseUrl("");
                }
            }
        }
        // Pending sources have no eCPM, so they get a no-ad notice tagged with this request's load
        // id.
        if (pendingList != null && !pendingList.isEmpty()){
            for (int i = 0; i < pendingList.size(); i++) {
                AdStrategy adStrategy = pendingList.get(i);
                if (!adStrategy.handled){
                    adStrategy.handled = true;
                    WMAdBaseAdapter biddingAdapter = getAdapter(adStrategy);
                    if (biddingAdapter != null){
                        Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, null, adStrategy);
                        noBuyerInfo.put("placementId", adStrategy.getPlacementId());
                        noBuyerInfo.put("loadId",request.getLoadId());
                        biddingAdapter.gdtNoadNotify(adStrategy.noticeId, (HashMap<String, Object>) noBuyerInfo);
                    }
                }
            }
        }
        // Settled sources leave the waterfall. Later index-based reads of entries 0 and 1 then see
        // only what remains.
        for (int i = 0; i < tempList.size(); i++) {
            waterfallList.remove(tempList.get(i));
        }
        for (int i = 0; i < pendingList.size(); i++) {
            waterfallList.remove(pendingList.get(i));
        }
        tempList.clear();
        pendingList.clear();
    }


    /**
     * Sends lose results for bidding sources ranked after the winner at a lower bid price, plus
     * every bidding-list source. Each one is marked handled. Without a winner, every given
     * strategy is a candidate. Channel 16 losers get an encoded, possibly scaled price and an
     * adapter-rewritten URL. Other channels get the winner's raw eCPM in the price macro.
     */
    public void reportPriceLoss(final WindMillAdRequest request, List<AdStrategy> adStrategies, AdStrategy winStrategy, final String loadId){
        List<AdStrategy> filterWaterfall = new ArrayList<>();
        if (adStrategies != null && adStrategies.size() > 0){
            int winIndex = adStrategies.indexOf(winStrategy);
            if (winIndex != -1) {
                for (int i = winIndex + 1; i < adStrategies.size(); i++) {
                    AdStrategy adStrategy = adStrategies.get(i);
                    boolean ecpmIsBigger = false;
                    String adStrategyPrice = adStrategy.getBidPrice();
                    String winStrategyPrice = winStrategy.getBidPrice();
                    try {
                        if (Double.parseDouble(adStrategyPrice) < Double.parseDouble(winStrategyPrice)) {
                            ecpmIsBigger = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (adStrategy.getHbType() == 1 && ecpmIsBigger) {
                        filterWaterfall.add(adStrategy);
                    }
                }
            }
        }
        if (bidWaterfall != null && bidWaterfall.getBiddingList() != null) {
            filterWaterfall.addAll(bidWaterfall.getBiddingList());
        }

        // A null winner adds the whole list, so every unhandled bidding source in it gets a lose
        // result.
        if (winStrategy == null){
            filterWaterfall.addAll(adStrategies);
        }

        if (filterWaterfall.size() > 0) {

            for (int i = 0; i < filterWaterfall.size(); i++) {
                AdStrategy adStrategy = filterWaterfall.get(i);

                if (adStrategy.getHbType() == 1 && !adStrategy.handled) {
                    adStrategy.handled = true;
                    if (TextUtils.isEmpty(adStrategy.getLoadId())) {
                        adStrategy.setLoadId(loadId);
                    }
                    // This branch covers server-side losers facing a different winner. Other
                    // sources with bid URLs use the else branch below.
                    if (adStrategy.isS2s() && winStrategy != null && !adStrategy.getPlacementId().equals(winStrategy.getPlacementId())) {
                        if (adStrategy.getBidUrls() != null) {
                            String loseUrl = adStrategy.getBidUrls().getLoseUrl();
                            if (!TextUtils.isEmpty(loseUrl)) {
                                // For a channel 16 loser, a channel 16 winner's eCPM is encoded as
                                // is. Any other winner's eCPM is first scaled by MUtil.getRandom()
                                // / 100.
                                if (16 == adStrategy.getChannelId()) {
                                    if (winStrategy.getChannelId() == 16) {
                                        loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                                    } else {
                                        try {
                                            String price = winStrategy.getEcpm();
                                            loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice("" + MUtil.getRandom() * (int) Double.parseDouble(price) / 100));
                                        } catch (Exception e) {
                                        }
                                    }
                                } else {
                                    // Non-16 losers receive the winner's eCPM unencoded.
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", winStrategy.getEcpm());
                                }
                            }
                            HashMap<String, Object> paramas = new HashMap<>();
                            paramas.put(WMBidUtil.ECPM, winStrategy.getEcpm());
                            paramas.put(WMBidUtil.WINNER_CHANNEL, "" + winStrategy.getChannelId());
                            // Only channel 16 adapters rewrite the URL here, and that rewrite may
                            // leave it empty.
                            if (adStrategy.getChannelId() == 16 && getAdapter(adStrategy) != null)
                                loseUrl = getAdapter(adStrategy).getS2sResultUrl(false, loseUrl, paramas);
                            if (!TextUtils.isEmpty(loseUrl)) {
                                TrackUtil.send(loseUrl, "lose", adStrategy, request);
                                adStrategy.getBidUrls().setLoseUrl("");
                            } else if (getAdapter(adStrategy) != null && !getAdapter(adStrategy).isReady() && 16 == adStrategy.getChannelId()) {
                                HashMap<String, Object> obj = new HashMap<String, Object>();
                                obj.putAll(paramas);
                                obj.put("placementId", adStrategy.getPlacementId());
                                obj.put("loadId", adStrategy.getLoadId());
                                obj.putAll(adStrategy.getCustomParams());
                                if (adStrategy.isS2s()) {
                                    obj.put("sBidType", "1");
                                }
                                getAdapter(adStrategy).gdtNoadNotify(adStrategy.noticeId, obj);
                            }
                        }
                    } else if (adStrategy.getBidUrls() != null) {
                        // Sources here face no winner or one with the same placement. For a non-16
                        // source with a lose URL, the winner's eCPM is read without a null check.
                        String loseUrl = adStrategy.getBidUrls().getLoseUrl();
                        if (!TextUtils.isEmpty(loseUrl)) {
                            if (16 == adStrategy.getChannelId()) {
                                // With no winner, or a non-16 winner, the price is the winner's
                                // eCPM scaled by getRandom() / 100, or 0 when there is no winner.
                                if (winStrategy == null || winStrategy.getChannelId() != 16) {
                                    try {
                                        loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice("" + (winStrategy != null
                                                ? MUtil.getRandom() * (int) Double.parseDouble(winStrategy.getEcpm()) / 100 : 0)));
                                    } catch (Exception e) {
                                    }
                                } else {
                                    loseUrl = loseUrl.replace("__AUCTION_PRICE__", EncodeUtil.getEncodePrice(winStrategy.getEcpm()));
                                }
                            } else {
                                String price = winStrategy.getEcpm();
                                loseUrl = loseUrl.replace("__AUCTION_PRICE__", price);
                            }
                        }
                        HashMap<String, Object> paramas = new HashMap<>();
                        paramas.put(WMBidUtil.WINNER_CHANNEL, winStrategy != null ? ("" + winStrategy.getChannelId()) : "0");
                        paramas.put(WMBidUtil.ECPM, winStrategy != null ? winStrategy.getEcpm() : adStrategy.getEcpm());
                        if (adStrategy.getChannelId() == 16 && getAdapter(adStrategy) != null)
                            loseUrl = getAdapter(adStrategy).getS2sResultUrl(false, loseUrl, paramas);
                        // Sent even when the URL is empty or missing. It is cleared afterwards so
                        // later passes send nothing.
                        TrackUtil.send(loseUrl, "lose", adStrategy, request);
                        adStrategy.getBidUrls().setLoseUrl("");
                    }
                }
            }
        }

        // Pending sources that are still unhandled after the ranked losers get a no-ad notice. They
        // are skipped if they have no adapter.
        if (pendingList != null && pendingList.size() > 0){
            // Runs after the ranked losers, so sources already handled there are skipped.
            for (int i = 0; i < pendingList.size(); i++) {
                AdStrategy strategy = pendingList.get(i);
                if (!strategy.handled){
                    strategy.handled = true;
                    WMAdBaseAdapter adapter = getAdapter(strategy);
                    Map<String, Object> loss = WMBidUtil.getLossOriginalBidInfo(winStrategy,null,strategy);
                    loss.put("placementId",strategy.getPlacementId());
                    loss.put("loadId",strategy.getLoadId());
                    loss.putAll(strategy.getCustomParams());
                    if (adapter != null) {
                        adapter.gdtNoadNotify(strategy.noticeId, (HashMap<String, Object>) loss);
                    }
                }
            }
        }
    }

    /**
     * Sends the winner's win URL and marks its result sent. For channel 16, the
     * __HIGHEST_LOSS_PRICE__ macro is first filled with a second price derived from the bid info
     * of buildBidInfo.
     */
    public void s2sWinSendUrl(final WindMillAdRequest request,final AdStrategy winStrategy){
        Map<String, Object> noBuyerInfo = buildBidInfo(winStrategy);

        if (winStrategy.getBidUrls() != null) {
            String winUrl = winStrategy.getBidUrls().getWinUrl();
            if (16 == winStrategy.getChannelId()) {
                int price = 0;
                int channel;
                int bidFloor = 0;
                //二价
                try {
                    // Missing or unparseable waterfall entries throw into the outer catch, leaving
                    // the price at 0.
                    int waterfallPrice = (int) Double.parseDouble(noBuyerInfo.get("waterfall_ecpm").toString());
                    channel = (int) Double.parseDouble(noBuyerInfo.get("waterfall_channel").toString());
                    if (waterfallPrice > 0) {
                        price = waterfallPrice;
                        channel = (int) Double.parseDouble(noBuyerInfo.get("waterfall_channel").toString());
                    }
                    int biddingPrice = 0;
                    if (noBuyerInfo.containsKey("bidding_ecpm")) {
                        biddingPrice = (int) Double.parseDouble(noBuyerInfo.get("bidding_ecpm").toString());
                    }

                    // The higher of the waterfall and bidding prices wins, along with its channel.
                    // Example: waterfall 40 on channel 21 and bidding 55 on channel 19 give 55 on
                    // channel 19.
                    if (price < biddingPrice && biddingPrice != 0) {
                        price = biddingPrice;
                        channel = (int) Double.parseDouble(noBuyerInfo.get("bidding_channel").toString());
                    }

                    // With no positive runner-up price, the winner's own eCPM and channel are
                    // used.
                    if (price == 0) {
                        try {
                            price = (int) Double.parseDouble(noBuyerInfo.get("winner_ecpm").toString());
                            channel = (int) Double.parseDouble(noBuyerInfo.get("winner_channel").toString());
                        } catch (Exception ignore) {
                        }
                    }

                    if (noBuyerInfo.containsKey(WMBidUtil.WINNER_BIDFLOOR))
                        bidFloor = (int) Double.parseDouble(noBuyerInfo.get(WMBidUtil.WINNER_BIDFLOOR).toString());

                    // The floor overrides a lower price. A positive price from a channel other
                    // than 16 is scaled instead. Example: getRandom95() returning 95 with price 55
                    // gives 95 * 55 / 100 = 52.
                    if (bidFloor > price) {
                        price = bidFloor;
                    } else if (price != 0 && channel != 16) {
                        try {
                            price = MUtil.getRandom95() * price / 100;
                        } catch (Exception ignore) {
                        }
                    }
                } catch (Exception ignore) {
                }

                // The price is encoded before it goes into the macro. Other channels send their
                // URL unchanged.
                winUrl = winUrl.replace("__HIGHEST_LOSS_PRICE__", "" + EncodeUtil.getEncodePrice(price + ""));
            }

            winStrategy.resultSent = true;
            WMLogUtil.i("----------s2sWinSendUrl winUrl: "+winStrategy.getPlacementId()+ " " + winUrl);
            TrackUtil.send(winUrl, "win", winStrategy, request);
            // Clearing the win URL keeps a later call from sending it again.
            winStrategy.getBidUrls().setWinUrl("");
        }
    }

    // 对策略列表中尚未回调的广点通广告源回调竞价结果
    private void notifyGdtResults(AdStrategy winStrategy, AdStrategy lostStrategy) {
        // Notifies each channel 16 source in the group's strategy list that has no result sent
        // yet.
        StrategyManager group = this.strategyGroup;
        if (group != null && group.getStrategyList() != null) {
            List<AdStrategy> strategyList = this.strategyGroup.getStrategyList();
            // Removes the winner from the list returned by getStrategyList before the walk, so the
            // winner is not notified of its own result here.
            strategyList.remove(winStrategy);
            for (int i = 0; i < strategyList.size(); i++) {
                AdStrategy item = strategyList.get(i);
                if (!item.resultSent && item.getChannelId() == 16) {
                    notifyBiddingResult(winStrategy, lostStrategy, item);
                    // resultSent is set only when an adapter exists, so a source without one can
                    // be notified later.
                    if (getAdapter(item) != null) {
                        item.resultSent = true;
                    }
                }
            }
        }
    }

    /**
     * Late result for a channel 16 source that fills after another source already won. It gets one
     * loss notice at the winner's eCPM. Any exception, for example from a null winner, is
     * swallowed.
     */
    public void notifyWinIfReady(final AdStrategy adStrategy, final WMAdBaseAdapter adBaseAdapter){
        try {
            if (hasWin && adStrategy.getChannelId() == 16 && !adStrategy.resultSent) {
                adStrategy.resultSent = true;
                AdStrategy winStrategy = this.winStrategy;
                Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, winStrategy, adStrategy);
                noBuyerInfo.putAll(adStrategy.getCustomParams());
                adBaseAdapter.notifyAdapterBiddingResult(false, this.winStrategy.getEcpm(), noBuyerInfo);
            }
        }catch (Exception ignore){
        }
    }

    /**
     *
     * @param winStrategy  竞胜
     * @param winFailStrategy 竞败
     * @param biddingStrategy 在竞价的渠道
     */
    public void notifyBiddingResult(AdStrategy winStrategy, AdStrategy winFailStrategy, AdStrategy biddingStrategy) {
        try {
            if (winStrategy != null && biddingStrategy != null) {
                // Only channel 16 sources are handled here. Every other source returns without a
                // notice.
                if (biddingStrategy.getChannelId() != 16) {
                    return;
                }
                // When the source itself is the winner, the second waterfall entry serves as the
                // price reference and the win is sent once to the winner's adapter.
                if (winStrategy.getPlacementId().equals(biddingStrategy.getPlacementId())) {
                    if (getAdapter(biddingStrategy) != null) {
                        if (waterfallList.size() > 1) {
                            biddingStrategy = waterfallList.get(1);
                        }
                        AdStrategy lossStrategy = biddingStrategy;
                        Map<String, Object> winInfo = buildBidInfo(winStrategy);
                        // A non-bidding runner-up with a lower integer eCPM supplies the waterfall
                        // second price. Otherwise both fields are set to 0. Example: runner-up
                        // "40" against winner "55" sends waterfall_ecpm "40".
                        if (lossStrategy != null && !lossStrategy.isBidding()) {
                            if ((int) Double.parseDouble(lossStrategy.getEcpm()) < (int) Double.parseDouble(winStrategy.getEcpm())) {
                                winInfo.put("waterfall_ecpm", lossStrategy.getEcpm());
                                winInfo.put("waterfall_channel", lossStrategy.getChannelId());
                            } else {
                                winInfo.put("waterfall_ecpm", 0);
                                winInfo.put("waterfall_channel", 0);
                            }
                        }
                        if (!winStrategy.resultSent) {
                            winInfo.putAll(winStrategy.getCustomParams());
                            getAdapter(winStrategy).notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winInfo);
                        }
                    }
                    return;
                }
                // A source from a different load gets a no-ad notice carrying the winner's price
                // and load id, and the method returns.
                if (!winStrategy.getLoadId().equals(biddingStrategy.getLoadId())) {
                    // A server-side source whose adapter is not ready is marked sent even though
                    // its noticeId is kept.
                    if (biddingStrategy.isS2s() && getAdapter(biddingStrategy) != null && !getAdapter(biddingStrategy).isReady()) {
                        Map<String, Object> bidInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, winFailStrategy, biddingStrategy);
                        bidInfo.put("placementId", biddingStrategy.getPlacementId());
                        bidInfo.put("winPrice", winStrategy.getEcpm());
                        bidInfo.put("loadId", winStrategy.getLoadId());
                        bidInfo.putAll(biddingStrategy.getCustomParams());
                        biddingStrategy.resultSent = true;
                        getAdapter(biddingStrategy).gdtNoadNotify(biddingStrategy.noticeId, (HashMap<String, Object>) bidInfo);
                    } else {
                        Map<String, Object> bidInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, winFailStrategy, biddingStrategy);
                        bidInfo.put("placementId", biddingStrategy.getPlacementId());
                        bidInfo.put("winPrice", winStrategy.getEcpm());
                        bidInfo.put("loadId", winStrategy.getLoadId());
                        bidInfo.putAll(biddingStrategy.getCustomParams());
                        // Only here is noticeId cleared after the notice, and resultSent is set
                        // only when an adapter exists.
                        if (getAdapter(biddingStrategy) != null) {
                            getAdapter(biddingStrategy).gdtNoadNotify(biddingStrategy.noticeId, (HashMap<String, Object>) bidInfo);
                            // 回调完成后只在此处 重置为空，其他地方都是取值使用
                            biddingStrategy.noticeId = "";
                            biddingStrategy.resultSent = true;
                        }
                    }
                    return;
                }
                if (winStrategy.getPlacementId().equals(biddingStrategy.getPlacementId())) {
                    if (waterfallList.size() > 1) {
                        biddingStrategy = waterfallList.get(1);
                    }
                    AdStrategy lossStrategy = biddingStrategy;
                    Map<String, Object> winInfo = WMBidUtil.getWinOriginalBidInfo(winStrategy, winFailStrategy, lossStrategy);
                    if (lossStrategy != null && !lossStrategy.isBidding()) {
                        if ((int) Double.parseDouble(lossStrategy.getEcpm()) < (int) Double.parseDouble(winStrategy.getEcpm())) {
                            winInfo.put("waterfall_ecpm", lossStrategy.getEcpm());
                            winInfo.put("waterfall_channel", lossStrategy.getChannelId());
                        } else {
                            winInfo.put("waterfall_ecpm", 0);
                            winInfo.put("waterfall_channel", 0);
                        }
                    }
                    if (getAdapter(lossStrategy) != null)
                        getAdapter(lossStrategy).notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winInfo);
                } else if (biddingStrategy.getChannelId() == 16 && !biddingStrategy.resultSent && !biddingStrategy.isBidding()) {
                    // Same load, different placement: an unsent, non-bidding channel 16 source is
                    // told it lost when its adapter is ready. Otherwise it gets a no-ad notice.
                    Map<String, Object> bidInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, winFailStrategy, biddingStrategy);
                    if (getAdapter(biddingStrategy) != null && getAdapter(biddingStrategy).isReady()){
                        bidInfo.putAll(biddingStrategy.getExtraParams());
                        getAdapter(biddingStrategy).notifyAdapterBiddingResult(false,winStrategy.getEcpm(),bidInfo);
                    }else {
                        AdStrategy lossStrategy = null;
                        // With a win already recorded, the first waterfall entry is the reference.
                        // Otherwise the second entry is, or null when the waterfall is too short.
                        if (hasWin){
                            if (waterfallList.size() > 0){
                                lossStrategy = waterfallList.get(0);
                            }
                        }else {
                            if (waterfallList.size() > 1){
                                lossStrategy = waterfallList.get(1);
                            }
                        }
                        Map<String, Object> noBuyerInfo = WMBidUtil.getLossOriginalBidInfo(lossStrategy, winFailStrategy, biddingStrategy);
                        noBuyerInfo.put("placementId", biddingStrategy.getPlacementId());
                        noBuyerInfo.putAll(biddingStrategy.getCustomParams());
                        noBuyerInfo.put("loadId",biddingStrategy.getLoadId());
                        getAdapter(biddingStrategy).gdtNoadNotify(biddingStrategy.noticeId, (HashMap<String, Object>) noBuyerInfo);
                    }
                }
                return;
            }
            if (biddingStrategy != null && winStrategy != null && biddingStrategy.getChannelId() == 16 && !biddingStrategy.isS2s()){
                WMAdBaseAdapter gdtAdapter = getAdapter(biddingStrategy);
                WMLogUtil.i("-------gdtNotifyAdapterResult 111 " + biddingStrategy.getPlacementId() + (gdtAdapter != null) );
                if (gdtAdapter != null){
                    if (gdtAdapter.isSucWithoutLoad()){
                        WMLogUtil.i("-------gdtNotifyAdapterResult Adapter 复用，不回调 " + biddingStrategy.getPlacementId() );
                        return;
                    }

                    if (winStrategy.getPlacementId().equals(biddingStrategy.getPlacementId()) && !winStrategy.isBidding()){
                        WMLogUtil.i("-------gdtNotifyAdapterResult "+ (winStrategy.isS2s()) + " " + (winStrategy.isBidding()) + " " +winStrategy.getPlacementId() + " " + biddingStrategy.getPlacementId());

                        Map<String, Object> winBidInfo = buildBidInfo(winStrategy);
                        gdtAdapter.notifyAdapterBiddingResult(true, winStrategy.getEcpm(), winBidInfo);

                    }else if (!winStrategy.getPlacementId().equals(biddingStrategy.getPlacementId())){
                        WMLogUtil.i("-------gdtNotifyAdapterResult " + ("----notifyAdapterBiddingResult 333 " + biddingStrategy.getPlacementId()));
                        gdtAdapter.notifyAdapterBiddingResult(false, "0",
                                WMBidUtil.getLossOriginalBidInfo(winStrategy, winFailStrategy, biddingStrategy));
                    }else if (getAdapter(biddingStrategy) != null && !getAdapter(biddingStrategy).isReady()){
                        Map<String, Object> bidInfo = WMBidUtil.getLossOriginalBidInfo(winStrategy, winFailStrategy, biddingStrategy);
                        bidInfo.put("placementId", biddingStrategy.getPlacementId());
                        bidInfo.put("loadId",biddingStrategy.getLoadId());
                        bidInfo.putAll(biddingStrategy.getCustomParams());
                        gdtAdapter.gdtNoadNotify(biddingStrategy.noticeId, (HashMap<String, Object>) bidInfo);
                    }
                }
            }
        }catch (Exception ignore){
        }

    }

    /**
     * Adds the creative's app name or title, its description, and a material type to a bid info
     * map. This happens only when cross-bidding info exists, the source is a native template
     * bidder of ad type 5, and the other strategy's adapter holds native ad data.
     */
    private void fillHBAdInfo(AdStrategy adStrategy,Map<String,Object> noBuyerInfo,AdStrategy strategy) {
        if (adStrategy != null) {
            WMLogUtil.i("---NotifyAdapterResult--fillHBAdInfo- " + adStrategy.getPlacementId() + " " + adStrategy.isBidding() + " " + adStrategy.isNativeAd() + adStrategy.getAdType() + " " + adStrategy.getTemplateType() + " " + (strategy != null));
        }
        // Without cross-bidding info, the map is left unchanged.
        if (WMBidUtil.getXBiddingInfo() == null) {
            return;
        }
        if (adStrategy != null && adStrategy.isBidding() && adStrategy.isNativeAd() && adStrategy.getAdType() == 5 && adStrategy.getTemplateType() == 1
                && strategy != null) {

            // Creative details come from the first native ad of the other strategy's adapter, not
            // of the source being notified.
            WMAdBaseAdapter podAdapter = getAdapter(strategy);
            if (podAdapter instanceof WMCustomNativeAdapter) {

                List<WMNativeAdData> wmNativeAdDatas = ((WMCustomNativeAdapter) podAdapter).getNativeAdDataList();
                if (wmNativeAdDatas != null && wmNativeAdDatas.size() > 0) {
                    WMNativeAdData wmNativeAdData = wmNativeAdDatas.get(0);
                    WMNativeAdData.AppInfo appInfo = wmNativeAdData.getAppInfo();
                    // The app name is preferred, and the title is used when there is no app name.
                    if (appInfo != null && !TextUtils.isEmpty(appInfo.getAppName())) {
                        noBuyerInfo.put(WMBidUtil.AD_USERNAME, appInfo.getAppName());
                        WMLogUtil.d("----WMBaseAdController--AdInfo: downloadInfo getAppName " + appInfo.getAppName());
                    }else {
                        noBuyerInfo.put(WMBidUtil.AD_USERNAME, wmNativeAdData.getTitle());
                    }
                    WMLogUtil.d("----WMBaseAdController--AdInfo: getDesc: " + wmNativeAdData.getDesc() + " getTitle： "+wmNativeAdData.getTitle());
                    noBuyerInfo.put(WMBidUtil.AD_TITLE, wmNativeAdData.getDesc());

                    // Maps the ad pattern type to a material type value: 4 gives "3", 3 gives "5",
                    // 1 and 2 give "1", and every other type keeps "7".
                    int patternType = wmNativeAdData.getAdPatternType();
                    String style = WMBidUtil.MATERIAL_TYPE;
                    String value = "7";
                    switch (patternType) {
                        case 4:
                            value = "3";
                            break;
                        case 3:
                            value = "5";
                            break;
                        case 1:
                        case 2:
                            value = "1";
                            break;
                    }
                    noBuyerInfo.put(style, value);
                }

            }

        }

    }

    /**
     * Sends the named event to each tracking URL of the bid waterfall and reports each send's
     * outcome through reportTracking. It does nothing without tracking URLs or a strategy, and
     * exceptions are only printed.
     */
    public void trackingEvent(String eventName, AdStrategy adStrategy, WindMillAdRequest request) {
        try {
            if (bidWaterfall != null && bidWaterfall.trackingUrls != null && adStrategy != null) {
                if (bidWaterfall.trackingUrls.size() > 0) {
                    for (int i = 0; i < bidWaterfall.trackingUrls.size(); i++) {
                        final String trackingUrl = bidWaterfall.trackingUrls.get(i);
                        final AdTracker tracker = new AdTracker(AdTracker.MessageType.TOBID_TRACKING_URL,
                                trackingUrl,
                                eventName,
                                request.getLoadId());
                        // One retry per URL.
                        tracker.setRetryNum(1);
                        // The strategy's ids are packed into the tracker's extra info, which
                        // reportTracking parses back to fill its point.
                        JSONObject extInfo = new JSONObject();
                        extInfo.put("aggr_appid", adStrategy.getAppId());
                        extInfo.put("aggr_channel_id", adStrategy.getChannelId());
                        extInfo.put("aggr_placement_id", adStrategy.getPlacementId());
                        extInfo.put("ad_type", String.valueOf(request.getAdType()));
                        extInfo.put("placement_id", request.getPlacementId());
                        tracker.setExtInfo(extInfo.toString());
                        // Macro values for the event, third-party app, channel, placement, bid
                        // type and eCPM that the tracking URL can carry.
                        BaseMacroCommon macroCommon = new BaseMacroCommon();
                        macroCommon.addMarcoKey("_EVENT_", eventName);
                        macroCommon.addMarcoKey("_THIRDAPPID_", adStrategy.getAppId());
                        macroCommon.addMarcoKey("_THIRDCHANNEL_", String.valueOf(adStrategy.getChannelId()));
                        macroCommon.addMarcoKey("_AGGRPLACEMENTID_", adStrategy.getPlacementId());
                        macroCommon.addMarcoKey("_HB_", String.valueOf(adStrategy.getHbType()));
                        macroCommon.addMarcoKey("_ECPM_", adStrategy.getEcpm());
                        TrackManager.sendTracking(tracker, macroCommon, true, true,
                                new TrackManager.Listener() {
                                    @Override
                                    public void onSuccess(AdTracker tracker, NetworkResponse response) {
                                        WMLogUtil.d(WMLogUtil.TAG, "----trackingEvent----onSuccess------");
                                        reportTracking(tracker, 1, response);
                                    }

                                    @Override
                                    public void onErrorResponse(AdTracker tracker, VolleyError error) {
                                        WMLogUtil.d(WMLogUtil.TAG, "------------trackingEvent------------onErrorResponse------------");
                                        reportTracking(tracker, 0, error != null ? error.networkResponse : null);
                                    }
                                });
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits a tracking point for one tracker result, where code 1 means success and 0 means
     * error. It does nothing for a null tracker or empty extra info. A JSON parse error leaves the
     * ids empty but still commits the point.
     */
    public static void reportTracking(final AdTracker tracker, final int code, final NetworkResponse response) {
        if (tracker != null) {
            try {
                String extInfo = tracker.getExtInfo();
                if (TextUtils.isEmpty(extInfo)) {
                    return;
                }
                String channelId = "";
                String appId = "";
                String placementId = "";
                String adType = "";
                String aggrPlacementId = "";
                try {
                    JSONObject extObject = new JSONObject(extInfo);
                    appId = extObject.optString("aggr_appid");
                    channelId = extObject.optString("aggr_channel_id");
                    aggrPlacementId = extObject.optString("aggr_placement_id");
                    adType = extObject.optString("ad_type");
                    placementId = extObject.optString("placement_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                PointEntityWMTrack trackingEntity = PointEntityWMTrack.WindTracking(tracker.getEvent(), "613", placementId, adType);
                trackingEntity.setLoad_id(tracker.getRequest_id());
                trackingEntity.setIs_success(String.valueOf(code));
                trackingEntity.setAggr_channel_id(channelId);
                trackingEntity.setAggr_appid(appId);
                trackingEntity.setAggr_placement_id(aggrPlacementId);
                trackingEntity.setPlacement_id(placementId);
                // The HTTP status is added only when a response exists, which an error without a
                // network response lacks.
                if (response != null){
                    trackingEntity.setHttp_code(String.valueOf(response.statusCode));
                }
                Map<String, String> options = new HashMap<>();
                options.put("tracking_url", tracker.getUrl());
                options.put("event", tracker.getEvent());
                trackingEntity.setOptions(options);
                trackingEntity.commit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends a bid for a bidding source when the group's waterfall has bidding enabled and the
     * strategy allows a send. Returns false whether or not a bid was sent.
     */
    public boolean trySendBid(AdStrategy adStrategy) {
        if (adStrategy.getHbType() == 1 && strategyGroup != null && strategyGroup.getBidWaterfall() != null && strategyGroup.getBidWaterfall().bidEnabled){
            if (adStrategy.canSendBid()){
                adStrategy.sendBid();
            }
        }
        return false;
    }

    /**
     * Ascending comparison that cannot overflow, unlike subtraction. Callers swap the arguments to
     * sort high to low.
     */
    public static int compareInts(int int1, int int2) {
        return int1 < int2 ? -1 : (int1 == int2 ? 0 : 1);
    }

    /**
     * Posts to the SDK's handler when it has one. Otherwise it posts to a main-looper handler
     * created on first use.
     */
    public void postToMain(Runnable runnable) {
        if (WindMillAd.sharedAds().getHandler() != null) {
            WindMillAd.sharedAds().getHandler().post(runnable);
        } else {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(runnable);
        }
    }

    /**
     * Counts a load start for the placement. Nothing is counted until checkRequestFilter has
     * created the placement's counter.
     */
    public void startLoad(WindMillAdRequest request) {
        if (request != null) {
            filterCounter = filterCounters.get(request.getPlacementId());
            if (filterCounter != null)
                filterCounter.loadCount++;
        }
    }

    /**
     * Builds the final source order after bidding and passes it to the group's result callback.
     * The first successful bid joins the priority list at the group's insert index, other
     * successful bids join the fail list, and bid results are ignored when none succeeded. It does
     * nothing when bidding is disabled, the group is null, or bidding is off on its waterfall.
     */
    public void handleStrategyResult(StrategyManager strategyGroup) {
        try {
            if (biddingDisabled || strategyGroup == null)
                return;
            // The group's waterfall is adopted only if none is set yet. A null one there throws
            // into the catch below.
            if (bidWaterfall == null)
                bidWaterfall = strategyGroup.getBidWaterfall();
            if (!bidWaterfall.bidEnabled)
                return;

            List<AdStrategy> realList = new ArrayList<>();
            // Without bid requests, only the priority list is passed on.
            if (strategyGroup.getBidRequestList().size() > 0) {
                Map<String, List<AdStrategy>> result = strategyGroup.getBidResultMap();
                List<AdStrategy> success = result.get("success");
                List<AdStrategy> fail = result.get("fail");
                if (success != null && success.size() > 0) {
                    // Only the first successful bid is kept. Example: successes [A, B] and
                    // failures [C] make the fail list [C, B], with status 1 set on each.
                    AdStrategy bidding = success.get(0);
                    if (success.remove(bidding)) {
                        if (fail != null) {
                            fail.addAll(success);
                            for (int i = 0; i < fail.size(); i++) {
                                AdStrategy s = fail.get(i);
                                s.setStatus(1);
                            }
                        }
                    }
                    // A copy of the priority list gets the winning bid at the position from
                    // getInsertIndex. With no priority sources, the winning bid is the only entry.
                    if (strategyGroup.getPriorityList().size() > 0) {
                        realList = new CopyOnWriteArrayList<AdStrategy>(strategyGroup.getPriorityList());
                        int biddingIndex = strategyGroup.getInsertIndex(bidding, realList);
                        realList.add(biddingIndex, bidding);
                    } else {
                        realList.add(bidding);
                    }
                    // Every source in the final order gets status 0, after the losers got status
                    // 1.
                    for (int i = 0; i < realList.size(); i++) {
                        AdStrategy s = realList.get(i);
                        s.setStatus(0);
                    }
                    if (strategyGroup.getBidWaterfall() != null) {
                        strategyGroup.getBidWaterfall().setFailList(fail);
                    }
                    if (strategyGroup.getResultCallback() != null) {
                        strategyGroup.getResultCallback().onResult(realList, strategyGroup.getBidWaterfall());
                    }
                    return;
                } else {
                    // With no successful bid and no priority sources, no callback is made.
                    if (strategyGroup.getPriorityList().size() <= 0)
                        return;
                    realList = new CopyOnWriteArrayList<AdStrategy>(strategyGroup.getPriorityList());
                    for (int i = 0; i < realList.size(); i++) {
                        AdStrategy s = realList.get(i);
                        s.setStatus(0);
                    }
                    if (strategyGroup.getResultCallback() == null)
                        return;
                    strategyGroup.getResultCallback().onResult(realList, strategyGroup.getBidWaterfall());
                }

            } else {
                if (strategyGroup.getPriorityList().size() <= 0) {
                    return;
                }

                realList = new CopyOnWriteArrayList<AdStrategy>(strategyGroup.getPriorityList());
                for (int i = 0; i < realList.size(); i++) {
                    AdStrategy s = realList.get(i);
                    s.setStatus(0);
                }
                if (strategyGroup.getResultCallback() == null) {
                    return;
                }
                strategyGroup.getResultCallback().onResult(realList, strategyGroup.getBidWaterfall());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAdInfo(WindMillAdRequest request, AdStrategy adStrategy) {
        // Always replaces adInfo with a new one for this strategy and request.
        adInfo = new AdInfo(adStrategy);
        adInfo.fillData(request);
    }

    public void fillAdInfo(WindMillAdRequest request, AdStrategy adStrategy) {
        // Creates adInfo only when none exists. An existing one keeps its data and only takes this
        // strategy's network option.
        if (adInfo == null) {
            adInfo = new AdInfo(adStrategy);
            adInfo.fillData(request);
        } else {
            adInfo.fillNetWorkOption(adStrategy.getNetworkOption());
        }
    }

    public void reportDestroy(boolean called, final String loadId, final WindMillAdRequest request, AdStrategy adStrategy) {
        try {
            if (adStrategy == null) {
                // When no strategy is given, the first waterfall entry is reported, or null when
                // the waterfall is empty.
                if (waterfallList != null && waterfallList.size() > 0) {
                    adStrategy = waterfallList.get(0);
                }
            }
            PointReporter.report("destroy", request, adStrategy, strategyGroup, new PointReporter.PointExtraCallback() {
                @Override
                public void onAddExtra(Object entity) {
                    if (entity instanceof PointEntityWind) {
                        PointEntityWind point = (PointEntityWind) entity;
                        point.setLoad_id(loadId);
                        // call_source is "1" when the caller passes called as true, otherwise "0".
                        point.setCall_source(called ? "1" : "0");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get provider request id
     * @return provider request id
     */
    public String getRequestId(WMAdBaseAdapter adapter) {
        // Returns "" when the adapter is null, has no extra option, or has no request_id.
        String request_id = "";
        if (adapter != null) {
            try {
                Map<String, Object> extraMap = adapter.getExtraOption();
                if (extraMap != null) {
                    Object id = extraMap.get("request_id");
                    if (id != null) {
                        request_id = String.valueOf(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return request_id;
    }

    /**
     * Copies the adapter's request_id into the point's options as platform_request_id, creating
     * the options map when the point has none.
     */
    public void putPlatformRequestId(WMAdBaseAdapter adapter, PointEntityWind entityMain) {
        if (adapter != null && entityMain != null) {
            try {
                Map<String, Object> extraMap = adapter.getExtraOption();
                if (extraMap != null) {
                    Object id = extraMap.get("request_id");
                    if (id != null) {
                        Map<String, String> options = entityMain.getOptions();
                        if (options != null) {
                            options.put("platform_request_id", String.valueOf(id));
                        } else {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("platform_request_id", String.valueOf(id));
                            entityMain.setOptions(map);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Activity getTopActivity(int channelId) {
        AdViewCallback viewCallback = callbackRef != null ? callbackRef.get() : null;
        if (viewCallback != null) {
            // A view callback may hide the activity from this channel, in which case null is
            // returned.
            if (viewCallback.shouldHideActivity(channelId)) {
                return null;
            }
        }
        return getActivity();
    }

    /**
     * Reads trans_id from the adapter's reward extra option. Returns "" when the adapter, the
     * option or the id is missing, or when reading throws.
     */
    public String getTransId(WMAdBaseAdapter adapter) {
        if (adapter != null) {
            try {
                Map<String, Object> map = adapter.getRewardExtraOption();
                if (map != null) {
                    Object id = map.get("trans_id");
                    if (id != null) {
                        return String.valueOf(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }
}
