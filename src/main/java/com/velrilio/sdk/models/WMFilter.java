package com.velrilio.sdk.models;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's show-time filter: ad sources of the excluded channels, or priced below the minimum
 * eCPM, are not shown.
 */
public class WMFilter {
    private final Set<Integer> excludedChannelIds;
    private final double minEcpm;

    public WMFilter(Set<Integer> excludedChannelIds, double minEcpm) {
        // Copied, so later changes to the caller's set do not reach the filter; null means no
        // channel is excluded.
        this.excludedChannelIds = excludedChannelIds != null ? new HashSet<>(excludedChannelIds) : Collections.<Integer>emptySet();
        this.minEcpm = minEcpm;
    }

    public Set<Integer> getExcludedChannelIds() {
        return excludedChannelIds;
    }

    public double getMinEcpm() {
        return minEcpm;
    }
}
