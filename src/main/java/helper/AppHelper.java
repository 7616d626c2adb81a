/*
 * Static helpers that open a browser, another app's launcher, the APK installer or this app's
 * settings page, check installed packages and runtime permissions, and run code on the main
 * thread. Each method that starts an activity returns quietly on a null context or empty input,
 * logs any failure instead of throwing, and adds FLAG_ACTIVITY_NEW_TASK so a non-Activity context
 * can start it.
 */
package helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class AppHelper {
    private static final String TAG = "AppHelper";
    /**
     * Bound to the main looper when the class loads, so posts from any thread run in order on the
     * UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void openInBrowser(Context ctx, String url) {
        if (ctx == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openInBrowser failed: " + url, e);
        }
    }

    public static void launchApp(Context ctx, String packageName) {
        if (ctx == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Log.w(TAG, "no launch intent for " + packageName);
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "launchApp failed: " + packageName, e);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, so the caller sees its effect before this
        // returns; from any other thread it is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }

    public static void installApk(Context ctx, File apk) {
        if (ctx == null || apk == null || !apk.isFile()) {
            Log.w(TAG, "installApk: no file " + apk);
            return;
        }
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
            } else {
                uri = Uri.fromFile(apk);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI made above.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "installApk failed: " + apk, e);
        }
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        if (ctx == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // The package info itself is unused; only whether the lookup throws
            // NameNotFoundException matters.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openPermissionSettings(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ctx.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openPermissionSettings failed", e);
        }
    }

    public static boolean isPermissionCheckRequired() {
        // True only from API 23 (M) through API 32 (S_V2); runtime permission checks start at API
        // 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2;
    }

    /**
     * True as soon as any listed permission is not granted; a null context, a null array or an
     * empty array gives false.
     */
    public static boolean lacksPermissions(Context ctx, String... permissions) {
        if (ctx == null || permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
