/*
 * Replacement for Operator of the status-bar library the app was built with:
 * the setting that UltimateBarX.statusBarOnly(activity) starts for the
 * activity's status bar. color(int) sets its background colour, light(boolean)
 * asks for dark icons (for a light background), transparent() makes it
 * transparent with the content drawn under it, and apply() puts the setting
 * on the activity's Window. Without transparent() the content is laid out
 * below the bar.
 */
package com.zackratos.ultimatebarx.ultimatebarx.java;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public class Operator {

    private static final String TAG = "StatusBar";

    private final Activity activity;
    private Integer color;
    private Boolean light;
    private boolean transparent;

    Operator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Background colour of the status bar.
     */
    public Operator color(int color) {
        this.color = color;
        return this;
    }

    /**
     * True for dark icons and text (a light background).
     */
    public Operator light(boolean light) {
        this.light = light;
        return this;
    }

    /**
     * Transparent status bar, with the content drawn under it.
     */
    public Operator transparent() {
        this.transparent = true;
        this.color = Color.TRANSPARENT;
        return this;
    }

    public void apply() {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            Log.w(TAG, "Activity has no window");
            return;
        }
        View decorView = window.getDecorView();

        if (color != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(!transparent);
        } else {
            int flags = decorView.getSystemUiVisibility();
            if (transparent) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(flags);
        }

        if (light != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsAppearance(
                            light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            } else {
                int flags = decorView.getSystemUiVisibility();
                if (light) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(flags);
            }
        }
    }
}
