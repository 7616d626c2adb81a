/*
 * Keeps one process-wide, synchronized map from each source key to its show times; addRecord
 * appends the current time and prunes week-old times, and getCount counts the times inside a
 * window.
 */
package com.velrilio.sdk.strategy;

import com.velrilio.sdk.models.FreEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Counts the shows of each ad source (channel, placement, unit) for frequency capping. The counts
 * live for the process only.
 */
public class FrequencyManager {
    private static final FrequencyManager INSTANCE = new FrequencyManager();
    /**
     * Seven days in ms; older times are pruned, so a getCount period beyond this still sees at
     * most a week of shows.
     */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    private final Map<FreEntity, List<Long>> shows = new HashMap<>();

    public static FrequencyManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addRecord(FreEntity entity) {
        if (entity == null) {
            return;
        }
        List<Long> times = shows.get(entity);
        if (times == null) {
            times = new ArrayList<>();
            shows.put(entity, times);
        }
        long now = System.currentTimeMillis();
        times.add(now);
        // Pruning runs only on a later record for the same key, so a key never shown again keeps
        // its old times.
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
            if (now - it.next() > MAX_AGE) {
                it.remove();
            }
        }
    }

    /**
     * The number of shows recorded within the last periodMs milliseconds.
     */
    public synchronized int getCount(FreEntity entity, long periodMs) {
        List<Long> times = shows.get(entity);
        if (times == null) {
            return 0;
        }
        // The window is inclusive: with periodMs 86400000, a show exactly one day old still
        // counts.
        long since = System.currentTimeMillis() - periodMs;
        int count = 0;
        for (Long time : times) {
            if (time >= since) {
                count++;
            }
        }
        return count;
    }
}
