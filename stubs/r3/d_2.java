/*
 * Replacement for the status-bar library the app was built with (an
 * obfuscated class). a(Activity) starts a setting for the activity's status
 * bar; a(int) sets its background colour, c(boolean) asks for dark icons
 * (for a light background), b() makes it transparent with the content drawn
 * under it, and apply() puts the setting on the activity's Window. Without
 * b() the content is laid out below the bar.
 */
package r3;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

public class d_2 {

    private static final String TAG = "StatusBar";

    private final Activity activity;
    private Integer color;
    private Boolean light;
    private boolean transparent;

    private d_2(Activity activity) {
        this.activity = activity;
    }

    public static d_2 a(Activity activity) {
        return new d_2(activity);
    }

    /**
     * Background colour of the status bar.
     */
    public d_2 a(int color) {
        this.color = color;
        return this;
    }

    /**
     * True for dark icons and text (a light background).
     */
    public d_2 c(boolean light) {
        this.light = light;
        return this;
    }

    /**
     * Transparent status bar, with the content drawn under it.
     */
    public d_2 b() {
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
