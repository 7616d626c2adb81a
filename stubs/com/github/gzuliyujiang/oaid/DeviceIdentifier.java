/*
 * Replacement for DeviceIdentifier of the device-identifier library the app was
 * built with. getOAID gives the OAID: that id comes from a vendor's OAID
 * service, and this platform has none, so it is always "". getIMEI gives the
 * IMEI, which the platform hands out only below API 29 and with
 * READ_PHONE_STATE granted; otherwise "".
 */
package com.github.gzuliyujiang.oaid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class DeviceIdentifier {

    private static final String TAG = "DeviceIdentifier";

    private DeviceIdentifier() {
    }

    /**
     * OAID; "" because no OAID service exists on this platform.
     */
    public static String getOAID(Context context) {
        return "";
    }

    /**
     * IMEI, or "" where the platform does not give it.
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        if (context == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        if (context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return "";
            }
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            Log.w(TAG, "IMEI not readable", e);
            return "";
        }
    }
}
