package com.velrilio.sdk.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random percentages used to blur the prices reported to losing and winning networks.
 */
public class MUtil {

    /**
     * A percentage from 90 to 99.
     */
    public static int getRandom() {
        // nextInt(10) gives 0 to 9, so the upper bound 99 is included.
        return 90 + ThreadLocalRandom.current().nextInt(10);
    }

    /**
     * A percentage from 95 to 99.
     */
    public static int getRandom95() {
        // Gives 0 to 4.
        return 95 + ThreadLocalRandom.current().nextInt(5);
    }
}
