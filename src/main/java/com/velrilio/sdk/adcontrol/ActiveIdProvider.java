package com.velrilio.sdk.adcontrol;

import java.util.UUID;

/**
 * The id of this run of the app, sent with load, show and click points.
 */
public class ActiveIdProvider {
    private static final ActiveIdProvider INSTANCE = new ActiveIdProvider();

    /**
     * A random UUID made once per process, so it changes each time the app starts.
     */
    private final String activeId = UUID.randomUUID().toString();

    public static ActiveIdProvider getInstance() {
        return INSTANCE;
    }

    public String getActiveId() {
        return activeId;
    }
}
