package com.velrilio.sdk.base;

import android.util.Log;

/**
 * The SDK's logger. Debug and info lines are written only while isEnableLog is set; errors are
 * always written.
 */
public class WMLogUtil {
    public static String TAG = "WindMillSDK";
    /**
     * Public and mutable; it is read on every d or i call, so a change takes effect at once.
     */
    public static boolean isEnableLog = true;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isEnableLog) {
            // String.valueOf turns a null message into "null", since Log throws on a null message.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isEnableLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
