/*
 * Tests activity start-up and back navigation. Launching loads AppConfig.homeUrl with both bridges
 * registered, JavaScript on and "; hjSDK" at the end of the user agent. An app-local audio
 * broadcast is pushed to the page as onAudioStateChanged(...). Back first goes back through the
 * WebView's history, then finishes the activity once there is none.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebSettings;

import helper.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startLoadsHomeWithBothBridgesAndPushesAudioState() {
        // A static setting, so it must be written before launch reads it.
        AppConfig.homeUrl = "https://h5.example/home.html";
        launch();

        assertEquals("https://h5.example/home.html", h.web().getLastLoadedUrl());
        assertTrue(h.web().getJavascriptInterface("android") instanceof MainActivity.JsBridge);
        assertTrue(h.web().getJavascriptInterface("dysdk") instanceof MainActivity.LegacyJsBridge);
        WebSettings settings = h.page.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUserAgentString().endsWith("; hjSDK"));

        // setPackage keeps the broadcast inside the app; the action string is the one the activity
        // reacts to.
        h.activity.sendBroadcast(new Intent("AUDIO_PLAY_STATE_CHANGED").setPackage(h.activity.getPackageName()));
        waitFor("audio state", () -> h.web().getLastLoadedUrl().startsWith("javascript:onAudioStateChanged("));
        String js = h.web().getLastLoadedUrl();
        // The payload is a JSON object; nothing is playing in the bound audio service, so
        // isPlaying is false.
        assertTrue(js, js.contains("\"isPlaying\":false") && js.endsWith("})"));
    }

    @Test
    public void backGoesBackInPageHistoryThenLeaves() {
        launch();
        ShadowWebView web = h.web();
        // Two history entries let exactly one goBack happen.
        web.pushEntryToHistory(AppConfig.homeUrl);
        web.pushEntryToHistory(AppConfig.homeUrl + "#detail");

        h.activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(h.activity.isFinishing());

        // With one entry left, back no longer calls goBack and finishes the activity instead.
        h.activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(h.activity.isFinishing());
    }
}
