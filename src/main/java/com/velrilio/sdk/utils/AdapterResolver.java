package com.velrilio.sdk.utils;

import com.velrilio.sdk.strategy.AdStrategy;

/**
 * Finds the adapter class of an ad source and the minimum adapter versions this SDK accepts.
 */
public class AdapterResolver {
    /** The lowest WMAdBaseAdapter.getAdapterVersion() accepted for built-in channels. */
    public static final int MIN_ADAPTER_VERSION = 1;
    /** The lowest WMAdBaseAdapter.getBaseOnToBidCustomVersion() accepted for custom adapters. */
    public static final int MIN_CUSTOM_ADAPTER_VERSION = 1;

    /**
     * The fully qualified adapter class the strategy names ("adapterClass" in the strategy JSON);
     * empty when it names none, which the controllers report as ERROR_NOT_FOUND_ADAPTER.
     */
    public static String getAdapterClassName(AdStrategy strategy) {
        // A null strategy or a missing class name both give "", never null.
        if (strategy == null || strategy.getAdapterClass() == null) {
            return "";
        }
        return strategy.getAdapterClass();
    }

    public static int getCustomAdapterVersion() {
        return MIN_CUSTOM_ADAPTER_VERSION;
    }

    /**
     * The channel id does not change the result; every channel gets MIN_ADAPTER_VERSION.
     */
    public static int getAdapterVersion(int channelId) {
        return MIN_ADAPTER_VERSION;
    }
}
