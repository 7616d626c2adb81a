package com.velrilio.sdk.strategy;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.models.WMFilter;

/**
 * Applies the app's show-time filter to an ad source.
 */
public class FilterUtil {

    /**
     * Returns null when the source may be shown, and otherwise the error saying why not. A null
     * filter lets every source through.
     */
    public static WindMillError checkFilter(AdStrategy strategy, WMFilter filter) {
        if (strategy == null || filter == null) {
            return null;
        }
        if (filter.getExcludedChannelIds().contains(strategy.getChannelId())) {
            WindMillError error = WindMillError.ERROR_AD_FILTERED.copy();
            error.setMessage("channel " + strategy.getChannelId() + " is excluded");
            return error;
        }
        // An eCPM that is missing or does not parse counts as 0, so any positive minimum filters
        // it out.
        double ecpm = StrategyManager.price(strategy.getEcpm());
        // A minimum of 0 or below turns the eCPM check off. A value equal to the minimum passes.
        if (filter.getMinEcpm() > 0 && ecpm < filter.getMinEcpm()) {
            WindMillError error = WindMillError.ERROR_AD_FILTERED.copy();
            error.setMessage("eCPM " + strategy.getEcpm() + " is below " + filter.getMinEcpm());
            return error;
        }
        return null;
    }
}
