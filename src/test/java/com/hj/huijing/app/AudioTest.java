/*
 * Plays audio through the android bridge against a Robolectric media player that knows a single
 * URL. It checks both the state the page can poll and the state pushed to onAudioStateChanged.
 * Notification buttons are simulated by broadcasts limited to the app's own package.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String URL = "https://example.com/a.mp3";
    private final PageHarness h = new PageHarness();

    @Before
    public void registerMedia() {
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay, which the
        // duration assertion relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private JsonObject state() {
        // Idling first lets posted player callbacks run, so the polled state reflects the last
        // command.
        PageHarness.idle();
        return JsonParser.parseString(h.android().getAudioPlayState()).getAsJsonObject();
    }

    private JsonObject pushedState() {
        String url = h.lastUrl();
        String prefix = "javascript:onAudioStateChanged(";
        assertTrue(url, url.startsWith(prefix));
        // Cuts off the prefix and the closing parenthesis. For example,
        // javascript:onAudioStateChanged({"isPlaying":true}) leaves {"isPlaying":true}.
        return JsonParser.parseString(url.substring(prefix.length(), url.length() - 1)).getAsJsonObject();
    }

    @Test
    public void playPauseSeekResumeStop() {
        h.android().playAudio(URL, "Song", "Singer", "");
        JsonObject state = state();
        assertTrue(state.get("isPlaying").getAsBoolean());
        assertEquals(URL, state.get("currentUrl").getAsString());
        assertEquals("Song", state.get("currentTitle").getAsString());
        assertEquals(60000, state.get("duration").getAsInt());
        // JsonObject equality compares every member, so the pushed state must match the polled one
        // field for field.
        assertEquals(state, pushedState());

        h.android().pauseAudio();
        assertEquals(false, state().get("isPlaying").getAsBoolean());
        assertEquals(false, pushedState().get("isPlaying").getAsBoolean());
        h.android().seekAudioTo(30000);
        assertEquals(30000, state().get("currentPosition").getAsInt());
        h.android().resumeAudio();
        assertTrue(state().get("isPlaying").getAsBoolean());
        h.android().stopAudio();
        assertEquals("", state().get("currentUrl").getAsString());
        assertEquals("", pushedState().get("currentUrl").getAsString());
    }

    @Test
    public void notificationActionsToggleAndClose() {
        h.android().playAudio(URL, "Song", "Singer", "");
        PageHarness.idle();
        // The first play/pause broadcast pauses and the second resumes, so the same action
        // toggles.
        h.activity.sendBroadcast(new Intent("AUDIO_PLAY_PAUSE").setPackage(h.activity.getPackageName()));
        assertEquals(false, state().get("isPlaying").getAsBoolean());
        h.activity.sendBroadcast(new Intent("AUDIO_PLAY_PAUSE").setPackage(h.activity.getPackageName()));
        assertTrue(state().get("isPlaying").getAsBoolean());
        h.activity.sendBroadcast(new Intent("AUDIO_CLOSE").setPackage(h.activity.getPackageName()));
        // Close leaves the player unprepared, not merely paused.
        assertEquals(false, state().get("isPrepared").getAsBoolean());
    }

    @Test
    public void emptyUrlIsRefused() {
        h.android().playAudio("", "Song", "Singer", "");
        assertEquals("音频地址不能为空", PageHarness.latestToastText());
    }
}
