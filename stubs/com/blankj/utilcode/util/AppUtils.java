/*
 * Replacement for AppUtils of the utility library the app was built with:
 * the version code and version name of the running app, read from the
 * PackageManager through the current Application.
 */
package com.blankj.utilcode.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public final class AppUtils {

    private static final String TAG = "AppUtils";

    private AppUtils() {
    }

    /**
     * The running Application, taken from ActivityThread.currentApplication().
     */
    static Application getApp() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method current = activityThread.getMethod("currentApplication");
            Object app = current.invoke(null);
            if (app instanceof Application) {
                return (Application) app;
            }
        } catch (Exception e) {
            Log.e(TAG, "No current application", e);
        }
        return null;
    }

    private static PackageInfo getPackageInfo() {
        Application app = getApp();
        if (app == null) {
            return null;
        }
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package info not found", e);
            return null;
        }
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) info.getLongVersionCode();
        }
        return info.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }
}
