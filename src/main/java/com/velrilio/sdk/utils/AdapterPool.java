package com.velrilio.sdk.utils;

import com.velrilio.sdk.custom.WMAdBaseAdapter;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The adapters in use anywhere in the process, so an ad on screen stays reachable after its
 * controller moved on. Adding an adapter twice keeps one entry.
 */
public class AdapterPool {
    private static final AdapterPool INSTANCE = new AdapterPool();

    /**
     * An identity-based set counts two distinct adapters as two even if they are equal(), and the
     * same object once. It is synchronized so any thread may add or remove.
     */
    private final Set<WMAdBaseAdapter> adapters = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<WMAdBaseAdapter, Boolean>()));

    public static AdapterPool getInstance() {
        return INSTANCE;
    }

    /**
     * Null is ignored here and in remove.
     */
    public void add(WMAdBaseAdapter adapter) {
        if (adapter != null) {
            adapters.add(adapter);
        }
    }

    public void remove(WMAdBaseAdapter adapter) {
        if (adapter != null) {
            adapters.remove(adapter);
        }
    }
}
