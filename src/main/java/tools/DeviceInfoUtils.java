/*
 * Reads device identifiers and display facts and returns an empty string or zeros where other code
 * would give null or throw. Phone identifiers come through phone(), which gives no
 * TelephonyManager without a context, from Android 10 on, or without the READ_PHONE_STATE grant.
 * Every returned string passes through clean(), so callers get trimmed, non-null text. getImei
 * alone delegates to the oaid library's DeviceIdentifier.
 */
package tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;

import java.util.Locale;

public class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";

    public static String getImei(Context ctx) {
        return DeviceIdentifier.getIMEI(ctx);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImeiCompat(Context ctx) {
        TelephonyManager tm = phone(ctx);
        if (tm == null) {
            return "";
        }
        try {
            return clean(tm.getDeviceId());
        } catch (Exception e) {
            Log.w(TAG, "getImeiCompat: " + e.getMessage());
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context ctx) {
        TelephonyManager tm = phone(ctx);
        if (tm == null) {
            return "";
        }
        try {
            return clean(tm.getSubscriberId());
        } catch (Exception e) {
            Log.w(TAG, "getImsi: " + e.getMessage());
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNumber() {
        // Android 10 and later get an empty result without any attempt. O through P use
        // Build.getSerial(), and older releases read the Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        try {
            String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            // Build.UNKNOWN, the platform's placeholder when no serial is available, is mapped to
            // an empty string as well.
            return Build.UNKNOWN.equals(serial) ? "" : clean(serial);
        } catch (Exception e) {
            Log.w(TAG, "getSerialNumber: " + e.getMessage());
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context ctx) {
        if (ctx == null) {
            return "";
        }
        try {
            return clean(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            Log.w(TAG, "getAndroidId: " + e.getMessage());
            return "";
        }
    }

    public static int[] getScreenResolution(Context ctx) {
        DisplayMetrics dm = metrics(ctx);
        return dm == null ? new int[]{0, 0} : new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static String getScreenSize(Context ctx) {
        DisplayMetrics dm = metrics(ctx);
        // A zero or negative dpi would divide to infinity or NaN, so such metrics yield an empty
        // string.
        if (dm == null || dm.xdpi <= 0 || dm.ydpi <= 0) {
            return "";
        }
        // Pixels over dots per inch give inches per side, and the diagonal is their hypotenuse.
        // For example, 1080×2340 pixels at 400 dpi gives 2.7 and 5.85 inches, sqrt(7.29 + 34.22) ≈
        // 6.44, formatted as 6.4.
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        // Locale.US fixes the decimal separator as a point in every device locale.
        return String.format(Locale.US, "%.1f", Math.sqrt(width * width + height * height));
    }

    public static String getMobileModel() {
        return clean(Build.MODEL);
    }

    public static String getSystemVersion() {
        return clean(Build.VERSION.RELEASE);
    }

    private static TelephonyManager phone(Context ctx) {
        // Returning null here makes each caller return an empty string, so the three refusal cases
        // look alike to callers.
        if (ctx == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static DisplayMetrics metrics(Context ctx) {
        if (ctx == null) {
            return null;
        }
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics reports the full display size. If that lookup throws, the resources'
        // display metrics are used instead.
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(dm);
        } catch (Exception e) {
            dm = ctx.getResources().getDisplayMetrics();
        }
        return dm;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
