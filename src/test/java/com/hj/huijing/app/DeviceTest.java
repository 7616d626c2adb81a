/*
 * Robolectric tests that call MainActivity's two page bridges, "android" and "dysdk", directly
 * through a fresh PageHarness and check what they return or load into the page. They cover device
 * identity values, IMEI lookup, cache clearing and keyboard reporting. Keyboard changes are driven
 * by re-laying out the decor view and firing a global-layout pass, then reading the javascript:
 * URL the activity loaded.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final PageHarness h = new PageHarness();

    @Test
    public void identityAnswersThePage() {
        assertEquals(35, h.android().getSystemVersion());
        assertEquals(35, h.dysdk().getSystemVersion());
        assertEquals(1, h.android().getAppVersionCode());
        assertEquals(1, h.dysdk().getAppVersionCode());
        assertEquals("", h.android().getOaid());
        assertEquals("", h.dysdk().getOaid());

        // The ID is written after the harness has started the activity, so the AndroidId assertion
        // only passes if the bridge reads secure settings when getTaojinParams is called.
        Settings.Secure.putString(h.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JsonObject params = JsonParser.parseString(h.android().getTaojinParams()).getAsJsonObject();
        for (String key : new String[]{"OAID", "ScreenResolution", "MobileModel", "SysVer", "Timestamp"}) {
            assertTrue(key + " in " + params, params.has(key));
        }
        assertFalse(params.has("IMEI"));
        assertEquals("a1b2c3", params.get("AndroidId").getAsString());
        assertTrue(params.get("ScreenResolution").getAsString().matches("\\d+x\\d+"));
        // Timestamp is compared in seconds with a 60 s window, so a millisecond value would miss
        // by a wide margin.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - params.get("Timestamp").getAsLong()) < 60);
    }

    @Test
    public void imeiFallsBackToTheFirstSlotOnlyOnTheAndroidBridge() {
        // Only slot 0 of the shadow telephony manager gets an IMEI; the android bridge returns it
        // and the dysdk bridge still answers an empty string.
        shadowOf(h.activity.getSystemService(TelephonyManager.class)).setImei(0, "861234567890123");
        assertEquals("861234567890123", h.android().getImei());
        assertEquals("", h.dysdk().getImei());
    }

    @Test
    public void clearCacheDeletesCacheFiles() throws Exception {
        for (Runnable clearCache : new Runnable[]{() -> h.android().clearCache(), () -> h.dysdk().clearCache()}) {
            File file = new File(h.activity.getCacheDir(), "page.tmp");
            assertTrue(file.createNewFile());
            AppTestBase.js(clearCache);
            // Runs work posted to the main looper, so a deletion posted there has finished before
            // the file is checked.
            PageHarness.idle();
            assertFalse(file.exists());
        }
    }

    @Test
    public void keyboardStateFollowsTheVisibleFrame() {
        assertEquals(state(false, 0), JsonParser.parseString(h.android().getKeyboardState()));

        View root = h.activity.getWindow().getDecorView();
        int width = root.getWidth(), height = root.getHeight();
        // With an original height H, the decor becomes 2H tall, and the expected keyboard height
        // is H, the difference between the two frames.
        root.layout(0, 0, width, height * 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:onKeyboardStateChanged(" + state(true, height) + ")", h.lastUrl());
        assertEquals(state(true, height), JsonParser.parseString(h.android().getKeyboardState()));

        root.layout(0, 0, width, height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:onKeyboardStateChanged(" + state(false, 0) + ")", h.lastUrl());
    }

    /**
     * Built as a Gson object; where it is concatenated into a URL it prints compactly with isOpen
     * before height, so the bridge must produce exactly that text.
     */
    private static JsonObject state(boolean open, int height) {
        JsonObject state = new JsonObject();
        state.addProperty("isOpen", open);
        state.addProperty("height", height);
        return state;
    }
}
