package com.velrilio.sdk.custom;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The init state of one ad network's SDK, shared by every adapter of that channel. It remembers
 * the app id the network was last initialised with, so a changed app id can trigger a new init.
 */
public class WMCustomAdapterProxy {
    public static final int INIT_NONE = 0;
    public static final int INIT_RUNNING = 1;
    public static final int INIT_SUCCESS = 2;
    public static final int INIT_FAIL = 3;

    /**
     * Static, so it spans all proxies and is kept by reSetInitStatus: a channel once initialised
     * stays listed.
     */
    private static final Set<Integer> initializedChannels = ConcurrentHashMap.newKeySet();

    public interface InitListener {
        void onInit();
    }

    private final int channelId;
    private volatile int initStatus = INIT_NONE;
    private volatile String channelAppId;

    public WMCustomAdapterProxy(int channelId) {
        this.channelId = channelId;
    }

    public static boolean isChannelInitialized(int channelId) {
        return initializedChannels.contains(channelId);
    }

    public String getChannelAppId() {
        return channelAppId;
    }

    public int getInitStatus() {
        return initStatus;
    }

    /**
     * Records the outcome of an init with the given app id; INIT_RUNNING marks one in progress.
     */
    public void setInitStatus(int status, String appId) {
        initStatus = status;
        // Only a success records the app id; a failure keeps the app id of the last success.
        if (status == INIT_SUCCESS) {
            channelAppId = appId;
            initializedChannels.add(channelId);
        }
    }

    /**
     * Forgets the init, so the next adapter init runs the network's init again.
     */
    public void reSetInitStatus() {
        // The app id and the static channel set are kept.
        initStatus = INIT_NONE;
    }
}
