package com.velrilio.sdk.strategy;

import android.text.TextUtils;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMAdapterError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One ad source of a placement's strategy (see StrategyManager for the JSON it is read from),
 * together with its state during one load.
 */
public class AdStrategy {
    /** Bid types: a fixed-price waterfall source, a client-side bidder, a server-to-server bidder. */
    public static final int BID_TYPE_WATERFALL = 0;
    public static final int BID_TYPE_CLIENT = 1;
    public static final int BID_TYPE_S2S = 2;

    /** A loss has been handled for this source. */
    public volatile boolean handled;
    /** A win, loss or no-ad result has been sent to this source's adapter. */
    public volatile boolean resultSent;
    /** The hb_win point has been recorded. */
    public volatile boolean winTracked;
    /** The prices have been converted with the exchange rate. */
    public volatile boolean priceAdjusted;
    /** The id channel 16 needs in its no-ad notice. */
    public volatile String noticeId;
    /** The load this source runs in was started by the SDK (auto refresh). */
    public volatile boolean autoLoad;
    /** A ready adapter was reused for this load instead of loading again. */
    public volatile boolean reusedLoad;

    /**
     * Final fields are fixed for the strategy. The volatile fields below hold per-load state.
     * volatile makes each write visible across threads, but reading one field and then setting
     * another is not one atomic step.
     */
    private final int channelId;
    private final String name;
    private final String adapterClass;
    private final boolean customAdapter;
    private final String appId;
    private final String placementId;
    private final int bidType;
    private final int bidFloor;
    private final boolean preload;
    private final boolean backup;
    private final boolean readyToOut;
    private final long loadTimeout;
    private final long readyExpireTime;
    private final long expireTime;
    private final Float exchangeRate;
    private final double currencyCoefficient;
    private final int frequencyCap;
    private final long frequencyPeriod;
    private final int adType;
    private final int adStyle;
    private final long autoCloseStart;
    private final long autoCloseEnd;
    private final int renderMode;
    private final int subAdType;
    private final int templateType;
    private final String subCategory;
    private final String mask;
    private final int checkMask;
    private final String serverShowUrl;
    private final String serverRewardUrl;
    private final String bidUrl;
    private final BidUrls bidUrls;
    private final String groupId;
    private final String ruleId;
    private final int abTest;
    private final int trafficWeight;
    private final String experimentId;
    private final String subExperimentId;
    private final long timestamp;
    private final String strategyKey;
    private final Map<String, Object> customParams;
    private final Map<String, Object> extraParams;
    private final Map<String, Object> extraInfo;
    private final Map<String, Object> networkOption;
    /**
     * Concurrent, so the adapter can fill it while others read it. Null keys and values are
     * rejected.
     */
    private final Map<String, Object> rewardExtra = new ConcurrentHashMap<>();

    private volatile String ecpm;
    private volatile String bidPrice;
    private volatile String price;
    private volatile String loadId;
    private volatile boolean loadSuccess;
    private volatile boolean loadFailed;
    private volatile WMAdapterError loadError;
    private volatile boolean preloading;
    private volatile boolean reuseLoading;
    private volatile boolean sourceLoadStarted;
    private volatile boolean sourceResultNotified;
    private volatile int timeoutState;
    private volatile long adapterReadyTime;
    private volatile Object channelObject;
    private volatile int selected;
    private volatile int status;
    private volatile int sendState;
    private volatile int showState;
    private volatile boolean rewarded;
    private volatile boolean playStarted;
    private volatile Map<String, String> showOptions;
    private volatile boolean firstPlayed;
    private volatile String groEcpm;

    /**
     * Reads a source; values it does not give are taken from its placement where the placement
     * has them.
     */
    AdStrategy(JSONObject source, JSONObject placement, WindMillAdRequest request, int index) {
        channelId = source.optInt("channelId");
        // Without a name the channel id is used as text, e.g. channelId 16 gives "16".
        name = source.optString("name", String.valueOf(channelId));
        adapterClass = source.optString("adapterClass", "");
        customAdapter = source.optBoolean("custom", false);
        appId = source.optString("appId", "");
        placementId = source.optString("unitId", "");
        bidType = source.optInt("bidType", BID_TYPE_WATERFALL);
        bidFloor = source.optInt("bidFloor", 0);
        preload = source.optBoolean("preload", false);
        backup = source.optBoolean("backup", false);
        // Defaults to true. isReadyToOutEnabled still excludes backups.
        readyToOut = source.optBoolean("readyToOut", true);
        // The source's "loadTimeout" overrides the placement's "channelTimeout". The value is 0
        // when neither is set.
        loadTimeout = source.optLong("loadTimeout", placement.optLong("channelTimeout", 0));
        readyExpireTime = source.optLong("readyExpireTime", placement.optLong("readyExpireTime", 0));
        expireTime = source.optLong("expireTime", placement.optLong("expireTime", 0));
        // Null when the key is absent, unlike a configured rate. A present value that is not a
        // number gives 0f.
        exchangeRate = source.has("exchangeRate") ? (float) source.optDouble("exchangeRate", 0) : null;
        currencyCoefficient = source.optDouble("currencyCoefficient", 1.0);
        frequencyCap = source.optInt("frequencyCap", 0);
        // Defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        frequencyPeriod = source.optLong("frequencyPeriod", 24L * 60 * 60 * 1000);
        // The request's ad type wins over the placement's "adType".
        adType = request != null ? request.getAdType() : placement.optInt("adType", 0);
        adStyle = source.optInt("adStyle", 0);
        autoCloseStart = source.optLong("autoCloseStart", 0);
        autoCloseEnd = source.optLong("autoCloseEnd", 0);
        renderMode = source.optInt("renderMode", 0);
        subAdType = source.optInt("subAdType", 0);
        templateType = source.optInt("templateType", 0);
        subCategory = source.optString("subCategory", "");
        mask = source.optString("mask", placement.optString("mask", ""));
        checkMask = source.optInt("checkMask", placement.optInt("checkMask", 0));
        serverShowUrl = source.optString("serverShowUrl", placement.optString("serverShowUrl", ""));
        serverRewardUrl = source.optString("serverRewardUrl", placement.optString("serverRewardUrl", ""));
        showState = source.optInt("showState", 0);
        bidUrl = source.optString("bidUrl", "");
        noticeId = source.optString("noticeId", "");
        // Only bidding sources (client or S2S) get notice URLs. This is null for waterfall
        // sources, so callers must check.
        bidUrls = bidType != BID_TYPE_WATERFALL
                ? new BidUrls(source.optString("hbId", ""), source.optString("winUrl", ""), source.optString("loseUrl", ""))
                : null;
        // groupId comes from the placement's "strategyId".
        groupId = placement.optString("strategyId", "");
        ruleId = placement.optString("ruleId", "");
        abTest = placement.optInt("abFlag", 0);
        trafficWeight = placement.optInt("trafficWeight", 0);
        experimentId = placement.optString("experimentId", "");
        subExperimentId = placement.optString("subExperimentId", "");
        // Falls back to the time this object was built.
        timestamp = placement.optLong("timestamp", System.currentTimeMillis());
        customParams = toMap(source.optJSONObject("customParams"));
        extraParams = toMap(source.optJSONObject("extraParams"));
        extraInfo = toMap(source.optJSONObject("extra"));
        networkOption = toMap(source.optJSONObject("networkOption"));
        // ecpm defaults to "0". bidPrice starts equal to it and changes only through its own
        // setter.
        ecpm = source.optString("ecpm", "0");
        bidPrice = ecpm;
        // The index keeps keys apart when one network placement is listed twice. For example,
        // channel 16, unit "abc", index 2 gives "16_abc_2", while both entries share the adapter
        // key "16_abc".
        strategyKey = channelId + "_" + placementId + "_" + index;
    }

    /**
     * The win and lose notice URLs of a bidding source. The lose URL may hold
     * __AUCTION_PRICE__ and the win URL __HIGHEST_LOSS_PRICE__.
     */
    public static class BidUrls {
        private final String hbId;
        private volatile String winUrl;
        private volatile String loseUrl;

        BidUrls(String hbId, String winUrl, String loseUrl) {
            this.hbId = hbId;
            this.winUrl = winUrl;
            this.loseUrl = loseUrl;
        }

        public String getHbId() {
            return hbId;
        }

        public String getWinUrl() {
            return winUrl;
        }

        public void setWinUrl(String winUrl) {
            this.winUrl = winUrl;
        }

        public String getLoseUrl() {
            return loseUrl;
        }

        public void setLoseUrl(String loseUrl) {
            this.loseUrl = loseUrl;
        }
    }

    /**
     * Never returns null: a missing object gives an empty map. Nested objects become maps and
     * arrays become lists.
     */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    // Only object items are converted. An array nested in an array stays a
                    // JSONArray.
                    list.add(item instanceof JSONObject ? toMap((JSONObject) item) : item);
                }
                value = list;
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }

    // ---- identity ----

    public int getChannelId() {
        return channelId;
    }

    /** The network's name; it labels the source in logs and error keys. */
    public String getName() {
        return name;
    }

    public String getAdapterClass() {
        return adapterClass;
    }

    public boolean isCustomAdapter() {
        return customAdapter;
    }

    /** The network's app id. */
    public String getAppId() {
        return appId;
    }

    /** The network's placement id (unit id). */
    public String getPlacementId() {
        return placementId;
    }

    public String getChannelCode() {
        return String.valueOf(channelId);
    }

    /** One adapter serves a network placement. */
    public String getAdapterKey() {
        // Shared by every source of the same network placement, unlike getStrategyKey.
        return channelId + "_" + placementId;
    }

    /** Unique within the strategy. */
    public String getStrategyKey() {
        return strategyKey;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public int getAdType() {
        return adType;
    }

    public boolean isNativeAd() {
        return adType == 5;
    }

    public int getTemplateType() {
        return templateType;
    }

    public int getAdStyle() {
        return adStyle;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public int getSubAdType() {
        return subAdType;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public Map<String, Object> getNetworkOption() {
        return networkOption;
    }

    // ---- bidding ----

    public int getBidType() {
        return bidType;
    }

    /** On timeout reuse: 1 loads (or reuses) the source, 0 only takes a load already done. */
    public int getBidLoadType() {
        // 1 only for client bidders. Waterfall and S2S sources give 0.
        return bidType == BID_TYPE_CLIENT ? 1 : 0;
    }

    /** 1 for header bidding (client-side or server-to-server). */
    public int getHbType() {
        // Covers both client and S2S bidders, unlike isBidding.
        return bidType != BID_TYPE_WATERFALL ? 1 : 0;
    }

    /** A client-side bidder. */
    public boolean isBidding() {
        return bidType == BID_TYPE_CLIENT;
    }

    public boolean isS2s() {
        return bidType == BID_TYPE_S2S;
    }

    /** Loaded while the strategy stage runs. */
    public boolean isPreload() {
        return preload;
    }

    /** A backup, tried after the main sources. */
    public boolean isBackup() {
        return backup;
    }

    /** A backup loaded in parallel from the strategy stage on; its stored result is reused. */
    public boolean isReuse() {
        return backup && preload;
    }

    public String getEcpm() {
        return ecpm;
    }

    public void setEcpm(String ecpm) {
        this.ecpm = ecpm;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    /** The price exactly as the network reported it. */
    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The value given to setPrice, or null until then.
     */
    public String getThirdCodePrice() {
        return price;
    }

    public int getBidFloor() {
        return bidFloor;
    }

    public Float getExchangeRate() {
        return exchangeRate;
    }

    public double getCurrencyCoefficient() {
        return currencyCoefficient;
    }

    public BidUrls getBidUrls() {
        return bidUrls;
    }

    /** A bid notice URL is configured and not sent yet. */
    public boolean canSendBid() {
        // reset() leaves sendState alone, so once sendBid has run this stays false for the life of
        // this object.
        return sendState == 0 && !TextUtils.isEmpty(bidUrl);
    }

    public void sendBid() {
        // Set before sending, so a check made during the send already sees the notice as sent.
        sendState = 1;
        // sendBid does not check canSendBid itself; callers do.
        TrackUtil.send(bidUrl, "bid", this, null);
    }

    /** 0 until the bid notice was sent. */
    public int getSendState() {
        return sendState;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    /** 0 in the final list, 1 lost the auction. */
    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    // ---- load state ----

    public boolean isReadyToOutEnabled() {
        // Backups are never ready-to-out, whatever their config says.
        return readyToOut && !backup;
    }

    /** Loaded and ready to stand in for a source ranked above it. */
    public boolean isFailReady() {
        // Both flags count: a failure set after a success cancels readiness. Unlike
        // isReadyToOutEnabled, this does not exclude backups.
        return readyToOut && loadSuccess && !loadFailed;
    }

    public boolean isLoadSuccess() {
        return loadSuccess;
    }

    public void setLoadSuccess(boolean loadSuccess) {
        this.loadSuccess = loadSuccess;
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    /**
     * The error is stored as given, even with false. Passing false and null clears both fields.
     */
    public void setLoadFailed(boolean loadFailed, WMAdapterError error) {
        this.loadFailed = loadFailed;
        this.loadError = error;
    }

    public WMAdapterError getLoadError() {
        return loadError;
    }

    /** A preload is in flight and the waterfall has not reached it yet. */
    public boolean isPreloading() {
        return preloading;
    }

    public void setPreloading(boolean preloading) {
        this.preloading = preloading;
    }

    /** A parallel backup load is in flight and the waterfall has not reached it yet. */
    public boolean isReuseLoading() {
        return reuseLoading;
    }

    public void setReuseLoading(boolean reuseLoading) {
        this.reuseLoading = reuseLoading;
    }

    public boolean isSourceLoadStarted() {
        return sourceLoadStarted;
    }

    public void setSourceLoadStarted(boolean sourceLoadStarted) {
        this.sourceLoadStarted = sourceLoadStarted;
    }

    public boolean isSourceResultNotified() {
        return sourceResultNotified;
    }

    public void setSourceResultNotified(boolean sourceResultNotified) {
        this.sourceResultNotified = sourceResultNotified;
    }

    /** 1 once the source was taken up after a total timeout. */
    public void setTimeoutState(int timeoutState) {
        this.timeoutState = timeoutState;
    }

    public long getLoadTimeout() {
        return loadTimeout;
    }

    public long getReadyExpireTime() {
        return readyExpireTime;
    }

    public void setAdapterReadyTime(long adapterReadyTime) {
        this.adapterReadyTime = adapterReadyTime;
    }

    /** The loaded ad is older than the source's expire time. */
    public boolean isExpired() {
        // False when expireTime is 0 or the ad was never stamped ready. With expireTime 1,800,000
        // and a ready time t, the ad expires from t + 1,800,001 ms. reset() does not clear
        // adapterReadyTime.
        return expireTime > 0 && adapterReadyTime > 0 && System.currentTimeMillis() - adapterReadyTime > expireTime;
    }

    public Object getChannelObject() {
        return channelObject;
    }

    public void setChannelObject(Object channelObject) {
        this.channelObject = channelObject;
    }

    /**
     * Clears the state of the last load, so the source can take part in a new one.
     */
    public void reset() {
        // Only load flags are cleared. Prices, loadId, channelObject, adapterReadyTime, sendState,
        // show state and the public flags carry over.
        loadSuccess = false;
        loadFailed = false;
        loadError = null;
        preloading = false;
        reuseLoading = false;
        sourceLoadStarted = false;
        sourceResultNotified = false;
        timeoutState = 0;
    }

    public int getFrequencyCap() {
        return frequencyCap;
    }

    public long getFrequencyPeriod() {
        return frequencyPeriod;
    }

    // ---- reporting ----

    public String getGroupId() {
        return groupId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public int getAbTest() {
        return abTest;
    }

    public int getTrafficWeight() {
        return trafficWeight;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public String getSubExperimentId() {
        return subExperimentId;
    }

    // ---- show and reward ----

    public String getMask() {
        return mask;
    }

    public int getCheckMask() {
        return checkMask;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getServerShowUrl() {
        return serverShowUrl;
    }

    public String getServerRewardUrl() {
        return serverRewardUrl;
    }

    public int getShowState() {
        return showState;
    }

    /** Reward data of the network ("transId", "rewardAction"...), filled by its adapter. */
    public Map<String, Object> getRewardExtra() {
        return rewardExtra;
    }

    public void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    public boolean isPlayStarted() {
        return playStarted;
    }

    public void setPlayStarted(boolean playStarted) {
        this.playStarted = playStarted;
    }

    /** The app's show parameters (scene_id, scene_desc...) of the current show. */
    public void setShowOptions(Map<String, String> showOptions) {
        this.showOptions = showOptions;
    }

    public long getAutoCloseStart() {
        return autoCloseStart;
    }

    public long getAutoCloseEnd() {
        return autoCloseEnd;
    }

    // ---- native ----

    /** How long, in ms from its ready time, a loaded ad may be shown; 0 means no limit. */
    public long getExpireTime() {
        // The same value drives isExpired.
        return expireTime;
    }

    /** The first show of this source's ads has been reported to the app. */
    public boolean isFirstPlayed() {
        return firstPlayed;
    }

    public void setFirstPlayed(boolean firstPlayed) {
        this.firstPlayed = firstPlayed;
    }

    /** The eCPM the network reported for the ad it showed, or null. */
    public String getGroEcpm() {
        return groEcpm;
    }

    public void setGroEcpm(String groEcpm) {
        this.groEcpm = groEcpm;
    }

    @Override
    public String toString() {
        return name + ":" + placementId + "(" + channelId + ", ecpm " + ecpm + ")";
    }
}
