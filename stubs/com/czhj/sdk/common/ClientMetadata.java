// Replacement for the ad SDK's common library (com.czhj.sdk.common), which can't be had here:
// the device and app metadata shared by the SDK (user id, install uid, app version, window insets).
package com.czhj.sdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.WindowInsets;

import java.util.UUID;

public class ClientMetadata {
    private static final ClientMetadata INSTANCE = new ClientMetadata();
    private static volatile String userId;
    private static final String UID = UUID.randomUUID().toString();

    private volatile Context context;
    private volatile WindowInsets windInsets;

    public static ClientMetadata getInstance() {
        return INSTANCE;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /**
     * An id made once per process; it stands for the install id the library keeps.
     */
    public static String getUid() {
        return UID;
    }

    public void initialize(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public void setWindInsets(WindowInsets insets) {
        this.windInsets = insets;
    }

    public String getAppVersion() {
        Context ctx = context;
        if (ctx == null) {
            return "";
        }
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }
}
