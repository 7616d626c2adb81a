/*
 * Tests the android bridge's setStatusBarColor, which sets the window's status-bar colour, picks
 * light or dark bar icons, and pads the main layout when the colour is translucent. Each call is
 * followed by an idle so posted work finishes before the window is read.
 */
package com.hj.huijing.app;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.Window;

import com.jiahui.health.app.qwef.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
    private final PageHarness h = new PageHarness();

    @Test
    public void colourSetsBarIconsAndPadding() {
        Window window = h.activity.getWindow();
        View main = h.activity.findViewById(R.id.rl_main);
        // The padding expected for a translucent bar, so it must be positive for the check to mean
        // anything.
        int barHeight = h.android().getStatusBarHeight();
        assertTrue(barHeight > 0);

        // Opaque white gives light-bar appearance (dark icons) and no top padding.
        h.android().setStatusBarColor("#FFFFFF");
        PageHarness.idle();
        assertEquals(0xFFFFFFFF, window.getStatusBarColor());
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, lightBars(window));
        assertEquals(0, main.getPaddingTop());

        // Alpha 0x80 is translucent, so the main layout is padded down by the bar height.
        h.android().setStatusBarColor("#80FFFFFF");
        PageHarness.idle();
        assertEquals(0x80FFFFFF, window.getStatusBarColor());
        assertEquals(barHeight, main.getPaddingTop());

        // Black clears the light-bar flag.
        h.android().setStatusBarColor("#000000");
        PageHarness.idle();
        assertEquals(0xFF000000, window.getStatusBarColor());
        assertEquals(0, lightBars(window));

        // An unparseable string leaves the previous colour in place.
        h.android().setStatusBarColor("not a colour");
        PageHarness.idle();
        assertEquals(0xFF000000, window.getStatusBarColor());
    }

    private static int lightBars(Window window) {
        // Masks to the light-status-bar bit, so the result is either that flag or 0.
        return window.getInsetsController().getSystemBarsAppearance() & APPEARANCE_LIGHT_STATUS_BARS;
    }
}
