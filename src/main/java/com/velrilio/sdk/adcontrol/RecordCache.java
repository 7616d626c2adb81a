/*
 * Process-wide map from load id to its ReportInfo on a ConcurrentHashMap, so any thread may read
 * or write; null ids and null records are ignored, since that map rejects null.
 */
package com.velrilio.sdk.adcontrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the show and reward record of each load until its reward record was sent.
 */
public class RecordCache {
    private static final RecordCache INSTANCE = new RecordCache();

    private final Map<String, ReportInfo> records = new ConcurrentHashMap<>();

    public static RecordCache getInstance() {
        return INSTANCE;
    }

    public ReportInfo get(String loadId) {
        // A null load id gives null instead of throwing.
        return loadId != null ? records.get(loadId) : null;
    }

    public void put(String loadId, ReportInfo info) {
        if (loadId != null && info != null) {
            // A later put for the same load id replaces the earlier record.
            records.put(loadId, info);
        }
    }

    public void remove(String loadId) {
        if (loadId != null) {
            records.remove(loadId);
        }
    }
}
