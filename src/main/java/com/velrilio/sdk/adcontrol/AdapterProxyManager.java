package com.velrilio.sdk.adcontrol;

import com.velrilio.sdk.custom.WMCustomAdapterProxy;
import com.velrilio.sdk.strategy.AdStrategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the one init-state proxy of each channel.
 */
public class AdapterProxyManager {
    private static final AdapterProxyManager INSTANCE = new AdapterProxyManager();

    /**
     * Keyed by channel id, so strategies of the same channel share one proxy.
     */
    private final Map<Integer, WMCustomAdapterProxy> proxies = new ConcurrentHashMap<>();

    public static AdapterProxyManager getInstance() {
        return INSTANCE;
    }

    /**
     * The proxy of the strategy's channel, made on first use; null without a strategy.
     */
    public WMCustomAdapterProxy getProxy(AdStrategy strategy) {
        if (strategy == null) {
            return null;
        }
        WMCustomAdapterProxy proxy = proxies.get(strategy.getChannelId());
        if (proxy == null) {
            // putIfAbsent followed by a re-read means that when two threads race, both get the
            // proxy that won, and the other is discarded.
            proxies.putIfAbsent(strategy.getChannelId(), new WMCustomAdapterProxy(strategy.getChannelId()));
            proxy = proxies.get(strategy.getChannelId());
        }
        return proxy;
    }
}
