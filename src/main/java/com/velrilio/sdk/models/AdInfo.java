/*
 * Snapshots an ad source for the app. The constructor copies the network fields and options from
 * the strategy, and fillData later adds the placement, type and user of the request. The network
 * fields are final; the request fields stay null or 0 until fillData runs with a non-null request.
 */
package com.velrilio.sdk.models;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app is told about an ad source: network, network placement, price and the load it
 * belongs to.
 */
public class AdInfo {
    private final int networkId;
    private final String networkName;
    private final String networkPlacementId;
    private final String eCPM;
    /**
     * Owned by this object: fillNetWorkOption adds entries and overwrites duplicate keys, and
     * getNetworkOption hands out this live map.
     */
    private final Map<String, Object> networkOption = new HashMap<>();
    private String placementId;
    private String loadId;
    private String userId;
    private int adType;

    /**
     * A null strategy throws NullPointerException.
     */
    public AdInfo(AdStrategy strategy) {
        networkId = strategy.getChannelId();
        networkName = strategy.getName();
        networkPlacementId = strategy.getPlacementId();
        eCPM = strategy.getEcpm();
        loadId = strategy.getLoadId();
        fillNetWorkOption(strategy.getNetworkOption());
    }

    public void fillData(WindMillAdRequest request) {
        if (request == null) {
            return;
        }
        placementId = request.getPlacementId();
        adType = request.getAdType();
        userId = request.getUserId();
        // Only a strategy without a load id takes the request's, so the strategy's id is kept.
        if (loadId == null) {
            loadId = request.getLoadId();
        }
    }

    public void fillNetWorkOption(Map<String, Object> option) {
        if (option != null) {
            networkOption.putAll(option);
        }
    }

    public int getNetworkId() {
        return networkId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public String geteCPM() {
        return eCPM;
    }

    public Map<String, Object> getNetworkOption() {
        return networkOption;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getUserId() {
        return userId;
    }

    public int getAdType() {
        return adType;
    }

    @Override
    public String toString() {
        // userId, adType and the network options are left out.
        return "AdInfo{network=" + networkName + "(" + networkId + "), networkPlacementId=" + networkPlacementId
                + ", eCPM=" + eCPM + ", placementId=" + placementId + ", loadId=" + loadId + "}";
    }
}
