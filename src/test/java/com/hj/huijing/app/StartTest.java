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
        AppConfig.homeUrl = "https://h5.example/home.html";
        launch();

        assertEquals("https://h5.example/home.html", web().getLastLoadedUrl());
        assertTrue(web().getJavascriptInterface("android") instanceof MainActivity.JsBridge);
        assertTrue(web().getJavascriptInterface("dysdk") instanceof MainActivity.LegacyJsBridge);
        WebSettings settings = ((android.webkit.WebView) activity.webView.getChildAt(0)).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUserAgentString().endsWith("; hjSDK"));

        activity.sendBroadcast(new Intent("AUDIO_PLAY_STATE_CHANGED").setPackage(activity.getPackageName()));
        waitFor("audio state", () -> web().getLastLoadedUrl().startsWith("javascript:onAudioStateChanged("));
        String js = web().getLastLoadedUrl();
        assertTrue(js, js.contains("\"isPlaying\":false") && js.endsWith("})"));
    }

    @Test
    public void backGoesBackInPageHistoryThenLeaves() {
        launch();
        ShadowWebView web = web();
        web.pushEntryToHistory(AppConfig.homeUrl);
        web.pushEntryToHistory(AppConfig.homeUrl + "#detail");

        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
