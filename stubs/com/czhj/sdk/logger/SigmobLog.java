// Replacement for the ad SDK's common library (com.czhj.sdk.logger), which can't be had here:
// the library's logger, writing to the Android log.
package com.czhj.sdk.logger;

import android.util.Log;

public class SigmobLog {
    private static final String TAG = "velrilio";

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
