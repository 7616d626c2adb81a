/*
 * Replacement for ToastUtils of the utility library the app was built with
 * (its short-toast method is obfuscated to r): shows a short Toast from any
 * thread, posting to the main thread when called off it.
 */
package com.blankj.utilcode.util;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public final class ToastUtils {

    private static final String TAG = "ToastUtils";

    private ToastUtils() {
    }

    /**
     * Shows text as a short Toast.
     */
    public static void r(final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(text);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(text);
                }
            });
        }
    }

    private static void show(CharSequence text) {
        Application app = AppUtils.getApp();
        if (app == null) {
            Log.w(TAG, "No application to show toast: " + text);
            return;
        }
        Toast.makeText(app, text == null ? "null" : text, Toast.LENGTH_SHORT).show();
    }
}
