package com.velrilio.sdk.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The configuration of a placement's final list, as the strategy gives it, plus the bidders that
 * lost the client-side auction.
 */
public class BidWaterfall {
    /** Client-side and server-side bidding takes part. */
    public boolean bidEnabled = true;
    /** Fixed-price (waterfall) sources take part. */
    public boolean waterfallOn = true;
    /** Win and loss results are sent to the sources. */
    public boolean sendEnabled = true;
    public int loadModel;
    /** How many sources load at the same time. */
    public int concurrentCount = 1;
    /** Third-party tracking URLs sent on every tracked event. */
    public List<String> trackingUrls = new ArrayList<>();
    /**
     * The banner auto refresh interval in ms, already converted from refreshIntervalUnit (seconds
     * below 5 count as 5); negative turns auto refresh off.
     */
    public long refreshInterval = -1;
    /** The unit the strategy gave refreshInterval in: 0 seconds, 1 milliseconds. */
    public int refreshIntervalUnit;

    /**
     * Written by setFailList and read by getBiddingList, possibly from different threads; the
     * getter reads the field once, so it sorts one consistent list.
     */
    private volatile List<AdStrategy> failList;

    /**
     * The bidders that did not make it into the final list, highest bid first; null before the
     * auction ended.
     */
    public List<AdStrategy> getBiddingList() {
        List<AdStrategy> list = failList;
        if (list == null) {
            return null;
        }
        // Sorts a copy, so the stored list keeps its order and callers can change the result
        // without touching it.
        List<AdStrategy> sorted = new ArrayList<>(list);
        Collections.sort(sorted, StrategyManager.BY_BID_PRICE);
        return sorted;
    }

    public void setFailList(List<AdStrategy> failList) {
        this.failList = failList;
    }
}
