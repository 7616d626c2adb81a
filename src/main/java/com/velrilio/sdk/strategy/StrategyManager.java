package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.adcontrol.BaseAdController;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.base.WMLogUtil;
import com.velrilio.sdk.models.FreEntity;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.utils.url.UrlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the strategy stage and then the waterfall of one controller's loads.
 * <p>
 * <b>Strategy stage.</b> loadStrategies posts message 1003 (arg1 = WMSdkConfig's default total
 * timeout) to the controller's handler and fetches the placement's strategy with
 * {@code GET <WMSdkConfig.getStrategyUrl()>?placementId=..&adType=..&loadId=..&userId=..&appId=..&sdkVersion=..&platform=android}.
 * When the strategy gives a totalTimeout, message 1004 (arg1 = totalTimeout) follows. Server-to-server
 * sources are asked for their bid token (adapterLoadBiddingParameter; a source without one is
 * dropped), preload sources are started (adapterPreloadAd) and client-side bidders are asked for
 * their price (adapterLoadBiddingPrice). When every bid is in, or bidTimeout passed, the best bid
 * enters the fixed-price list at its price (BaseAdController.handleStrategyResult) and the stage
 * ends with exactly one onStrategySuccess(final list, BidWaterfall) or onStrategyFail. The final
 * list is the main sources, highest eCPM first, followed by the backups.
 * <p>
 * <b>Waterfall.</b> Up to concurrentCount sources load at the same time: each is checked against
 * its frequency cap (a capped source comes back as adapterLoadNoPassFilter) and handed over with
 * adapterLoadPassFilter, or adapterLoadPassFilterBackup for backups. A failed source
 * (onStrategyLoadFailed) frees its slot for the next one. finishLoading stops everything.
 * <p>
 * loadWithLastStrategy runs a load the same way on the placement the last fetch answered, without
 * asking the server again.
 * <p>
 * <b>Strategy JSON.</b> The server answers an object keyed by placement id (an object that itself
 * has "sources" is taken as the placement):
 * <pre>
 * { "placement id": {
 *     "strategyId": "group id", "ruleId": "", "abFlag": 0, "trafficWeight": 100,
 *     "experimentId": "", "subExperimentId": "",
 *     "bidEnabled": true,        bidders take part
 *     "waterfallOn": true,       fixed-price sources take part
 *     "sendEnabled": true,       win and loss results are sent
 *     "loadModel": 0, "concurrentCount": 1,
 *     "totalTimeout": 0,         ms, 0 keeps the default total timeout
 *     "bidTimeout": 3000,        ms for client-side bids
 *     "channelTimeout": 0,       ms per source load, 0 is the controller's default (15000)
 *     "readyExpireTime": 0, "expireTime": 0,   ms a loaded ad may be reused / shown, 0 forever
 *     "serverShowUrl": "", "serverRewardUrl": "", "mask": "", "checkMask": 0,
 *     "trackingUrls": [], "positionCustomInfo": {},
 *     "refreshInterval": -1,     banner auto refresh interval; negative or absent turns it off,
 *                                and anything under 5 s refreshes every 5 s
 *     "refreshIntervalUnit": 0,  unit of refreshInterval: 0 seconds, 1 milliseconds
 *     "sources": [ {
 *         "channelId": 16, "name": "network name",
 *         "adapterClass": "fully qualified WMAdBaseAdapter subclass", "custom": false,
 *         "appId": "network app id", "unitId": "network placement id",
 *         "ecpm": "100", "bidFloor": 0,
 *         "bidType": 0,          0 fixed price, 1 client-side bidding, 2 server-to-server
 *         "preload": false,      load while the strategy stage runs
 *         "backup": false,       try after the main sources (with preload: loaded in parallel)
 *         "readyToOut": true,    a lower success waits while this source is pending
 *         "loadTimeout": 0, "readyExpireTime": 0, "expireTime": 0,
 *         "hbId": "", "winUrl": "", "loseUrl": "", "bidUrl": "", "noticeId": "",
 *         "exchangeRate": 7.0, "currencyCoefficient": 1.0,
 *         "frequencyCap": 0, "frequencyPeriod": 86400000,
 *         "adStyle": 0, "autoCloseStart": 0, "autoCloseEnd": 0, "renderMode": 0, "subAdType": 0,
 *         "templateType": 0, "subCategory": "", "mask", "checkMask", "serverShowUrl",
 *         "serverRewardUrl" (override the placement's), "showState": 0,
 *         "customParams": {}, "extraParams": {}, "networkOption": {},
 *         "extra": {}            free data for the network's adapter
 *     } ] } }
 * </pre>
 */
public class StrategyManager {

    public interface StrategyCallback {
        void adapterLoadPassFilter(AdStrategy strategy);

        void adapterLoadPassFilterBackup(AdStrategy strategy);

        Map<String, String> adapterLoadBiddingParameter(AdStrategy strategy);

        void adapterPreloadAd(AdStrategy strategy, PreloadController.PreloadListener listener);

        void adapterLoadBiddingPrice(AdStrategy strategy, BiddingListener listener);

        void onStrategyFail(WindMillError error, String message, List<AdStrategy> strategies);

        void onStrategySuccess(List<AdStrategy> strategies, BidWaterfall bidWaterfall);

        void adapterLoadNoPassFilter(AdStrategy strategy, WindMillError error);
    }

    public interface BiddingListener {
        void onBiddingPrice(AdStrategy strategy, String price);

        void onBiddingFailed(AdStrategy strategy, WMAdapterError error);
    }

    public interface ResultCallback {
        void onResult(List<AdStrategy> strategies, BidWaterfall bidWaterfall);
    }

    /**
     * Values are ordered; isStageDone relies on WATERFALL and DONE being the highest two.
     */
    public static final int STAGE_IDLE = 0;
    public static final int STAGE_STRATEGY = 1;
    public static final int STAGE_BIDDING = 2;
    public static final int STAGE_WATERFALL = 3;
    public static final int STAGE_DONE = 4;

    /**
     * Sorts highest first. An eCPM that is missing or does not parse counts as 0 and sorts last.
     * Collections.sort is stable, so equal eCPMs keep their order in the strategy.
     */
    static final Comparator<AdStrategy> BY_ECPM = new Comparator<AdStrategy>() {
        @Override
        public int compare(AdStrategy o1, AdStrategy o2) {
            return Double.compare(price(o2.getEcpm()), price(o1.getEcpm()));
        }
    };

    static final Comparator<AdStrategy> BY_BID_PRICE = new Comparator<AdStrategy>() {
        @Override
        public int compare(AdStrategy o1, AdStrategy o2) {
            return Double.compare(price(o2.getBidPrice()), price(o1.getBidPrice()));
        }
    };

    private static final int DEFAULT_BID_TIMEOUT = 3000;

    private final BaseAdController controller;
    private final StrategyCallback callback;

    /**
     * Identifies the current load by identity. Every posted step and timer checks it, and
     * finishLoading sets it to null.
     */
    private volatile Object token;
    private volatile Handler handler;
    private volatile WindMillAdRequest request;
    private volatile int stage = STAGE_IDLE;
    private volatile boolean reused;
    private volatile Waterfall waterfall;
    private volatile BidWaterfall bidWaterfall;
    private volatile Map<String, Object> positionCustomInfo;
    private volatile String lastStrategy;
    private PreloadController preloadController;
    private Runnable bidTimeoutTask;
    private final List<AdStrategy> strategyList = new CopyOnWriteArrayList<>();
    private final List<AdStrategy> priorityList = new CopyOnWriteArrayList<>();
    private final List<AdStrategy> backupList = new CopyOnWriteArrayList<>();
    private final List<AdStrategy> bidRequestList = new CopyOnWriteArrayList<>();
    /**
     * Keys "success" and "fail". Both lists are replaced at each load.
     */
    private final Map<String, List<AdStrategy>> bidResultMap = new ConcurrentHashMap<>();
    private final List<AdStrategy> sortedList = new CopyOnWriteArrayList<>();
    private final Map<String, WMAdapterError> errorMap = new ConcurrentHashMap<>();
    /**
     * Plain sets: they are changed only in steps run through post, so they rely on the handler
     * running those steps on one thread.
     */
    private final Set<AdStrategy> pendingBids = new HashSet<>();
    private final Set<AdStrategy> inFlight = new HashSet<>();
    /**
     * Index in sortedList of the next source drive starts.
     */
    private int cursor;

    private final ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(List<AdStrategy> strategies, BidWaterfall bidWaterfall) {
            endStage(strategies, bidWaterfall);
        }
    };

    private final BiddingListener biddingListener = new BiddingListener() {
        @Override
        public void onBiddingPrice(final AdStrategy strategy, final String price) {
            // The token is read when the bidder answers, so the result is dropped if the load has
            // ended before the posted step runs.
            final Object token = StrategyManager.this.token;
            post(token, new Runnable() {
                @Override
                public void run() {
                    onBidResult(token, strategy, price, null);
                }
            });
        }

        @Override
        public void onBiddingFailed(final AdStrategy strategy, final WMAdapterError error) {
            final Object token = StrategyManager.this.token;
            post(token, new Runnable() {
                @Override
                public void run() {
                    onBidResult(token, strategy, null, error);
                }
            });
        }
    };

    public StrategyManager(BaseAdController controller, StrategyCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    /**
     * Starts a load of the request's placement; a load still running is stopped first. The
     * controller must be the one this manager was made for; the handler receives messages 1003
     * and 1004 and runs every step of the load.
     */
    public void loadStrategies(final WindMillAdRequest request, BaseAdController controller, Handler handler) {
        load(request, handler, null);
    }

    /**
     * Starts a load of the last load's request on its handler, like loadStrategies, but runs it on
     * the strategy that the last fetch answered instead of fetching it again. Without an earlier
     * answer it fetches.
     */
    public void loadWithLastStrategy() {
        WindMillAdRequest request = this.request;
        if (request == null) {
            WMLogUtil.e("StrategyManager loadWithLastStrategy: no earlier load");
            return;
        }
        WMLogUtil.i("StrategyManager load with last strategy: " + (lastStrategy != null));
        load(request, handler, lastStrategy);
    }

    /**
     * The strategy stage of one load; a non-null strategy is used in place of the server's answer.
     */
    private void load(final WindMillAdRequest request, Handler handler, final String strategy) {
        // Stops the previous load first, so its posted steps, messages and preload timers are
        // removed before this load's state replaces it.
        finishLoading();
        // A new object for each load; steps compare it by identity.
        final Object token = new Object();
        synchronized (this) {
            this.request = request;
            this.handler = handler;
            stage = STAGE_STRATEGY;
            reused = false;
            waterfall = null;
            bidWaterfall = null;
            positionCustomInfo = null;
            strategyList.clear();
            priorityList.clear();
            backupList.clear();
            bidRequestList.clear();
            sortedList.clear();
            errorMap.clear();
            // New lists instead of clear: finishBidding handed the old "fail" list to the previous
            // BidWaterfall, and clearing it would empty that BidWaterfall's bidding list.
            bidResultMap.put("success", new CopyOnWriteArrayList<AdStrategy>());
            bidResultMap.put("fail", new CopyOnWriteArrayList<AdStrategy>());
            // A new controller for each load, so its preload timers carry this load's token.
            preloadController = new PreloadController(this.controller, handler, token, errorMap);
            this.token = token;
        }
        // Stays false until finishLoading marks the request as answered.
        request.isLoadToOut = false;
        int firstStage = WMSdkConfig.sharedInstance().getDefaultTotalTimeout();
        if (handler != null && firstStage > 0) {
            // The message carries the token, so finishLoading removes it if the load ends before
            // it is handled.
            handler.sendMessage(Message.obtain(handler, 1003, firstStage, 0, token));
        }
        final String url = buildUrl(request);
        this.controller.reportAggrStrategy(request, request.getLoadId());
        if (strategy != null) {
            // A replayed strategy is still posted, so it runs on the handler after load returns,
            // like a fetched answer.
            post(token, new Runnable() {
                @Override
                public void run() {
                    onStrategyResponse(token, strategy, null);
                }
            });
            return;
        }
        if (TextUtils.isEmpty(url)) {
            // Posted rather than called, so the failure reaches the callback on the handler after
            // load returns.
            post(token, new Runnable() {
                @Override
                public void run() {
                    failStage(token, requestError("strategy url is not set"));
                }
            });
            return;
        }
        WMLogUtil.i("StrategyManager fetch " + url);
        // Fetched on the HTTP pool. The answer is posted back under this load's token, so an
        // answer that arrives after another load started is dropped.
        HttpRequester.submit(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error = null;
                try {
                    body = HttpRequester.request("GET", url, null, HttpRequester.DEFAULT_TIMEOUT).bodyAsString();
                } catch (VolleyError e) {
                    // "HTTP <status>" when the server answered; otherwise the exception message,
                    // or "null" when there is none.
                    error = e.networkResponse != null ? "HTTP " + e.networkResponse.statusCode : String.valueOf(e.getMessage());
                }
                final String finalBody = body;
                final String finalError = error;
                post(token, new Runnable() {
                    @Override
                    public void run() {
                        onStrategyResponse(token, finalBody, finalError);
                    }
                });
            }
        });
    }

    private String buildUrl(WindMillAdRequest request) {
        String base = WMSdkConfig.sharedInstance().getStrategyUrl();
        if (TextUtils.isEmpty(base)) {
            return "";
        }
        // Appends with '&' when the base already has a query, for example "…/s?x=1&placementId=…".
        return base + (base.indexOf('?') == -1 ? '?' : '&')
                + "placementId=" + UrlUtil.encode(request.getPlacementId())
                + "&adType=" + request.getAdType()
                + "&loadId=" + UrlUtil.encode(request.getLoadId())
                + "&userId=" + UrlUtil.encode(request.getUserId())
                + "&" + WMSdkConfig.getServerQueryString();
    }

    private void onStrategyResponse(Object token, String body, String error) {
        if (error != null) {
            failStage(token, requestError("strategy request failed: " + error));
            return;
        }
        JSONObject placement;
        try {
            // A null or malformed body ends in the catch as not valid JSON.
            JSONObject root = new JSONObject(body);
            placement = root.optJSONObject(request.getPlacementId());
            // A root without a key for this placement that has "sources" is taken as the placement
            // itself.
            if (placement == null && root.has("sources")) {
                placement = root;
            }
        } catch (Exception e) {
            failStage(token, requestError("strategy is not valid JSON"));
            return;
        }
        if (placement == null) {
            failStage(token, requestError("no strategy for placement " + request.getPlacementId()));
            return;
        }
        readPlacement(placement);
        // Only the placement object is kept. On replay it has no key for the placement id, so it
        // is recognized through its "sources" key.
        lastStrategy = placement.toString();
        List<AdStrategy> sources = new ArrayList<>();
        JSONArray array = placement.optJSONArray("sources");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject source = array.optJSONObject(i);
            if (source != null) {
                sources.add(new AdStrategy(source, placement, request, i));
            }
        }
        if (sources.isEmpty()) {
            WindMillError empty = WindMillError.ERROR_NULL_STRATEGY.copy();
            failStage(token, empty);
            return;
        }
        int totalTimeout = placement.optInt("totalTimeout", 0);
        // Sent only when the strategy gives a positive totalTimeout; otherwise 1003's default
        // stays in force.
        if (handler != null && totalTimeout > 0) {
            handler.sendMessage(Message.obtain(handler, 1004, totalTimeout, 0, token));
        }
        stage = STAGE_BIDDING;
        BidWaterfall bw = bidWaterfall;
        for (AdStrategy strategy : sources) {
            // When bidding is off, sources with hbType 1 are dropped; when fixed-price is off,
            // every other source is dropped. Dropped sources are not in strategyList either.
            if (strategy.getHbType() == 1 ? !bw.bidEnabled : !bw.waterfallOn) {
                continue;
            }
            // Bidding is checked first, so a bidder marked as backup is still only a bidder.
            if (strategy.isBidding()) {
                bidRequestList.add(strategy);
            } else if (strategy.isBackup()) {
                backupList.add(strategy);
            } else {
                priorityList.add(strategy);
            }
            strategyList.add(strategy);
        }
        // Runs before preloads, so a server-to-server source without a token is neither preloaded
        // nor in the final list.
        askBidTokens(token);
        Collections.sort(priorityList, BY_ECPM);
        Collections.sort(backupList, BY_ECPM);
        startPreloads(token);
        startBidding(token, placement.optInt("bidTimeout", DEFAULT_BID_TIMEOUT));
    }

    private void readPlacement(JSONObject placement) {
        Waterfall waterfall = new Waterfall();
        waterfall.strategy_id = placement.optString("strategyId", "");
        waterfall.rule_id = placement.optString("ruleId", "");
        waterfall.strategy_waterfall = new Waterfall.StrategyWaterfall();
        waterfall.strategy_waterfall.ab_flag = placement.optInt("abFlag", 0);
        waterfall.strategy_waterfall.experiment_id = placement.optString("experimentId", "");
        waterfall.strategy_waterfall.sub_experiment_id = placement.optString("subExperimentId", "");
        this.waterfall = waterfall;

        BidWaterfall bw = new BidWaterfall();
        bw.bidEnabled = placement.optBoolean("bidEnabled", true);
        bw.waterfallOn = placement.optBoolean("waterfallOn", true);
        bw.sendEnabled = placement.optBoolean("sendEnabled", true);
        bw.loadModel = placement.optInt("loadModel", 0);
        // A concurrentCount below 1 becomes 1.
        bw.concurrentCount = Math.max(1, placement.optInt("concurrentCount", 1));
        bw.refreshIntervalUnit = placement.optInt("refreshIntervalUnit", 0);
        long refreshInterval = placement.optLong("refreshInterval", -1);
        // In seconds it is floored at 5 and converted, for example 3 becomes 5000 and 30 becomes
        // 30000. Any other unit is taken as ms without a floor, and a negative value stays
        // negative, which turns refresh off.
        bw.refreshInterval = refreshInterval >= 0 && bw.refreshIntervalUnit == 0 ? Math.max(refreshInterval, 5) * 1000 : refreshInterval;
        JSONArray urls = placement.optJSONArray("trackingUrls");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            String url = urls.optString(i, "");
            if (!TextUtils.isEmpty(url)) {
                bw.trackingUrls.add(url);
            }
        }
        bidWaterfall = bw;
        // The controller gets the same object, so changes through either reference are seen by
        // both.
        controller.bidWaterfall = bw;
        JSONObject custom = placement.optJSONObject("positionCustomInfo");
        positionCustomInfo = custom != null ? AdStrategy.toMap(custom) : null;
    }

    /**
     * A server-to-server source without a bid token can't be bid for, so it loses right away.
     */
    private void askBidTokens(Object token) {
        for (AdStrategy strategy : priorityList) {
            // Stops asking once an adapter call ended the load. Removing while iterating works
            // because CopyOnWriteArrayList iterates a snapshot.
            if (!strategy.isS2s() || token != this.token) {
                continue;
            }
            Map<String, String> bidToken = null;
            try {
                bidToken = callback.adapterLoadBiddingParameter(strategy);
            } catch (Exception e) {
                WMLogUtil.e("adapterLoadBiddingParameter " + strategy.getName() + ": " + e);
            }
            if (bidToken == null) {
                priorityList.remove(strategy);
                // Goes to "fail" so it appears in BidWaterfall's bidding list.
                bidResultMap.get("fail").add(strategy);
                putError(strategy, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "no bid token"));
            }
        }
    }

    private void startPreloads(Object token) {
        // Backups are preloaded too. A source at its frequency cap is skipped here, and drive
        // rejects it again later.
        List<AdStrategy> candidates = new ArrayList<>(priorityList);
        candidates.addAll(backupList);
        for (AdStrategy strategy : candidates) {
            if (!strategy.isPreload() || checkSource(strategy) != null) {
                continue;
            }
            // An adapter call may have ended the load; then the remaining preloads are not
            // started.
            if (token != this.token) {
                return;
            }
            preloadController.start(strategy);
            callback.adapterPreloadAd(strategy, preloadController.getListener());
        }
    }

    private void startBidding(final Object token, int bidTimeout) {
        List<AdStrategy> fail = bidResultMap.get("fail");
        // Iterates a copy because filtered bidders are removed from the list.
        for (AdStrategy strategy : new ArrayList<>(bidRequestList)) {
            WindMillError filtered = checkSource(strategy);
            if (filtered != null) {
                bidRequestList.remove(strategy);
                fail.add(strategy);
                putError(strategy, new WMAdapterError(filtered.getErrorCode(), filtered.getMessage()));
            } else {
                pendingBids.add(strategy);
            }
        }
        // With no bidder left, bidding ends at once and no timer is armed.
        if (pendingBids.isEmpty()) {
            finishBidding(token);
            return;
        }
        bidTimeoutTask = postDelayed(token, new Runnable() {
            @Override
            public void run() {
                finishBidding(token);
            }
        }, bidTimeout > 0 ? bidTimeout : DEFAULT_BID_TIMEOUT);
        // Iterates a copy: without a handler, post runs results inline, and onBidResult would
        // change pendingBids during the loop.
        for (AdStrategy strategy : new ArrayList<>(pendingBids)) {
            if (token != this.token) {
                return;
            }
            callback.adapterLoadBiddingPrice(strategy, biddingListener);
        }
    }

    private void onBidResult(Object token, AdStrategy strategy, String price, WMAdapterError error) {
        // Dropped when the result belongs to another load, arrives after the stage ended, or comes
        // from a bidder that already answered or timed out.
        if (token != this.token || isStageDone() || !pendingBids.remove(strategy)) {
            return;
        }
        if (error == null) {
            double value = price(price);
            // A price that does not parse counts as 0 and is rejected. A price equal to the floor
            // is accepted; for example, with floor 10, "9.5" fails and "10" wins.
            if (value <= 0 || value < strategy.getBidFloor()) {
                error = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(),
                        "bid price " + price + " is below the floor " + strategy.getBidFloor());
            } else {
                // The eCPM becomes the bid price, so BY_ECPM and getInsertIndex rank the bidder by
                // its bid.
                strategy.setEcpm(price);
                strategy.setBidPrice(price);
                bidResultMap.get("success").add(strategy);
            }
        }
        if (error != null) {
            bidResultMap.get("fail").add(strategy);
            putError(strategy, error);
        }
        if (pendingBids.isEmpty()) {
            finishBidding(token);
        }
    }

    /**
     * Bids still missing count as timed out; the best bid joins the fixed-price list.
     */
    private void finishBidding(Object token) {
        if (token != this.token || isStageDone()) {
            return;
        }
        cancelBidTimeout();
        List<AdStrategy> fail = bidResultMap.get("fail");
        WindMillError timeout = WindMillError.ERROR_CHANNEL_LOAD_AD_TIME_OUT;
        // Bidders still pending count as timed out.
        for (AdStrategy strategy : pendingBids) {
            fail.add(strategy);
            putError(strategy, new WMAdapterError(timeout.getErrorCode(), "bid " + timeout.getMessage()));
        }
        pendingBids.clear();
        Collections.sort(bidResultMap.get("success"), BY_BID_PRICE);
        // Set before handleStrategyResult so the controller sees the losers. The list stays live,
        // so later additions show through.
        bidWaterfall.setFailList(fail);
        if (bidWaterfall.bidEnabled) {
            // handleStrategyResult may already end the stage through the result callback, hence
            // the check below.
            controller.handleStrategyResult(this);
        }
        if (!isStageDone()) {
            // Reached only when the stage is still open. The main list as it stands now becomes
            // final.
            if (!priorityList.isEmpty() || !backupList.isEmpty()) {
                endStage(new CopyOnWriteArrayList<>(priorityList), bidWaterfall);
            } else {
                WindMillError noFill = WindMillError.ERROR_AD_NO_FILL.copy();
                noFill.setMessage("no ad source is left after bidding");
                // Without any main or backup source, the stage ends as no fill.
                failStage(token, noFill);
            }
        }
    }

    /**
     * Ends the strategy stage with its final list, reached through the result callback.
     */
    private void endStage(List<AdStrategy> strategies, BidWaterfall bw) {
        final Object token = this.token;
        // Runs at most once per load; a second onResult does nothing.
        if (token == null || isStageDone()) {
            return;
        }
        // Set before the callback, so calls made from within onStrategySuccess see the stage as
        // done.
        stage = STAGE_WATERFALL;
        cancelBidTimeout();
        List<AdStrategy> finalList = new CopyOnWriteArrayList<>(strategies);
        // Backups follow the given list in eCPM order, each once, even if the list already holds
        // some of them.
        for (AdStrategy backup : backupList) {
            if (!finalList.contains(backup)) {
                finalList.add(backup);
            }
        }
        inFlight.clear();
        cursor = 0;
        sortedList.clear();
        sortedList.addAll(finalList);
        WMLogUtil.i("StrategyManager final list " + finalList);
        callback.onStrategySuccess(finalList, bw != null ? bw : bidWaterfall);
        // Posted, so onStrategySuccess returns before the first source starts.
        post(token, new Runnable() {
            @Override
            public void run() {
                drive(token);
            }
        });
    }

    private void failStage(Object token, WindMillError error) {
        if (token != this.token || isStageDone()) {
            return;
        }
        WMLogUtil.e("StrategyManager strategy failed: " + error.getMessage());
        // Copied first, because a load started from onStrategyFail clears strategyList.
        List<AdStrategy> strategies = new ArrayList<>(strategyList);
        // Ends the load before the callback, so the stage is done and pending steps are dropped by
        // the time it runs.
        finishLoading();
        callback.onStrategyFail(error, error.getMessage(), strategies);
    }

    /**
     * Starts sources until concurrentCount of them are in flight.
     */
    private void drive(Object token) {
        int limit = bidWaterfall != null ? Math.max(1, bidWaterfall.concurrentCount) : 1;
        while (token == this.token && inFlight.size() < limit && cursor < sortedList.size()) {
            AdStrategy strategy = sortedList.get(cursor++);
            // A filtered source still takes a slot. The slot is freed only when
            // onStrategyLoadFailed reports that source.
            inFlight.add(strategy);
            WindMillError filtered = checkSource(strategy);
            if (filtered != null) {
                putError(strategy, new WMAdapterError(filtered.getErrorCode(), filtered.getMessage()));
                callback.adapterLoadNoPassFilter(strategy, filtered);
            } else if (backupList.contains(strategy)) {
                // The source is now loaded through the waterfall: a backup leaves reuseLoading and
                // a main source leaves preloading.
                strategy.setReuseLoading(false);
                callback.adapterLoadPassFilterBackup(strategy);
            } else {
                strategy.setPreloading(false);
                callback.adapterLoadPassFilter(strategy);
            }
        }
    }

    /**
     * A source failed and nothing stands in for it: its slot goes to the next source.
     */
    public void onStrategyLoadFailed(final AdStrategy strategy) {
        final Object token = this.token;
        post(token, new Runnable() {
            @Override
            public void run() {
                // remove is false for a source that is not in flight or was already reported, so
                // each slot is freed only once.
                if (inFlight.remove(strategy)) {
                    drive(token);
                }
            }
        });
    }

    /**
     * Stops the load: no further source is started and the pending steps and preload timers are
     * dropped. The request counts as answered from here on.
     */
    public void finishLoading() {
        Object token;
        // The swap is synchronized, so only one caller gets the old token and does the teardown;
        // later calls do nothing.
        synchronized (this) {
            token = this.token;
            this.token = null;
        }
        if (token == null) {
            return;
        }
        stage = STAGE_DONE;
        Handler handler = this.handler;
        if (handler != null) {
            // Removes everything posted under this token: messages 1003 and 1004, the bid timer,
            // posted steps and preload timers.
            handler.removeCallbacksAndMessages(token);
        }
        WindMillAdRequest request = this.request;
        if (request != null) {
            request.isLoadToOut = true;
        }
    }

    public void destroy() {
        finishLoading();
        pendingBids.clear();
        inFlight.clear();
    }

    public void setReused(boolean reused) {
        this.reused = reused;
    }

    public boolean isReused() {
        return reused;
    }

    /**
     * STAGE_IDLE, STAGE_STRATEGY, STAGE_BIDDING, STAGE_WATERFALL or STAGE_DONE.
     */
    public int getStage() {
        return stage;
    }

    /**
     * The strategy stage ended, with its final list or with a failure.
     */
    private boolean isStageDone() {
        // Relies on the stage order: STAGE_WATERFALL and STAGE_DONE both count as ended.
        return stage >= STAGE_WATERFALL;
    }

    public Waterfall getWaterfall() {
        return waterfall;
    }

    public BidWaterfall getBidWaterfall() {
        return bidWaterfall;
    }

    /**
     * Every source of the load that takes part; the live list.
     */
    public List<AdStrategy> getStrategyList() {
        return strategyList;
    }

    /**
     * The final list, which ranks the sources for ready-to-out.
     */
    public List<AdStrategy> getSortedList() {
        return sortedList;
    }

    /**
     * The main fixed-price and server-to-server sources, highest eCPM first.
     */
    public List<AdStrategy> getPriorityList() {
        return priorityList;
    }

    public List<AdStrategy> getBidRequestList() {
        return bidRequestList;
    }

    /**
     * The client-side bids: "success" highest first, and "fail".
     */
    public Map<String, List<AdStrategy>> getBidResultMap() {
        return bidResultMap;
    }

    /**
     * Where a bid enters the list: before the first source with a lower eCPM.
     */
    public int getInsertIndex(AdStrategy bidding, List<AdStrategy> list) {
        // A bid goes after sources with an equal eCPM. For example, with the list 30, 20, 20, 10,
        // a bid of 20 gets index 3.
        double value = price(bidding.getEcpm());
        for (int i = 0; i < list.size(); i++) {
            if (price(list.get(i).getEcpm()) < value) {
                return i;
            }
        }
        return list.size();
    }

    public ResultCallback getResultCallback() {
        return resultCallback;
    }

    public Map<String, WMAdapterError> getErrorMap() {
        return errorMap;
    }

    public Map<String, Object> getPositionCustomInfo() {
        return positionCustomInfo;
    }

    private WindMillError checkSource(AdStrategy strategy) {
        // A cap of 0 or below turns capping off. With cap 3 and 3 shows in frequencyPeriod, the
        // source is capped.
        if (strategy.getFrequencyCap() > 0) {
            // Needs the load's request, so it can only run after load has set it.
            FreEntity entity = new FreEntity(strategy.getChannelId(), request.getPlacementId(), strategy.getPlacementId());
            if (FrequencyManager.getInstance().getCount(entity, strategy.getFrequencyPeriod()) >= strategy.getFrequencyCap()) {
                return WindMillError.ERROR_AD_FREQUENCY_LIMIT.copy();
            }
        }
        return null;
    }

    private void putError(AdStrategy strategy, WMAdapterError error) {
        // One entry per source; a later error replaces the earlier one.
        errorMap.put(strategy.getName() + "-" + strategy.getPlacementId(), error);
    }

    private void cancelBidTimeout() {
        Runnable task = bidTimeoutTask;
        Handler handler = this.handler;
        if (task != null && handler != null) {
            handler.removeCallbacks(task);
        }
        bidTimeoutTask = null;
    }

    private void post(Object token, Runnable task) {
        postDelayed(token, task, 0);
    }

    /**
     * Runs the task on the controller's handler unless its load has ended by then.
     * It returns what was posted, so it can be removed again.
     */
    private Runnable postDelayed(final Object token, final Runnable task, long delay) {
        // After the load ended nothing is posted and null is returned, so no bid timer is kept.
        if (token == null) {
            return null;
        }
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                // Checked again when the task runs, since the load may end between posting and
                // running.
                if (token == StrategyManager.this.token) {
                    task.run();
                }
            }
        };
        Handler handler = this.handler;
        if (handler != null) {
            // Posted with the token as its object, so finishLoading removes it.
            handler.postAtTime(guarded, token, SystemClock.uptimeMillis() + delay);
        } else if (delay == 0) {
            guarded.run();
        }
        return guarded;
    }

    private static WindMillError requestError(String message) {
        WindMillError error = WindMillError.ERROR_AD_REQUEST.copy();
        error.setMessage(message);
        return error;
    }

    /**
     * Null or text that does not parse gives 0.
     */
    static double price(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
