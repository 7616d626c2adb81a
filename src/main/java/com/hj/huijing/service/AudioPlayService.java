/*
 * Bound service that plays one audio URL at a time through a single MediaPlayer built on first
 * use, for clients that reach it via AudioBinder. play, pause, resume, seekTo and setPlaybackSpeed
 * drive the player, and the prepared flag guards each call that needs a prepared player, since
 * preparation is asynchronous. After each change it sends the package-local broadcast
 * AUDIO_PLAY_STATE_CHANGED and refreshes a notification whose buttons broadcast AUDIO_PLAY_PAUSE
 * and AUDIO_CLOSE; listeners then read the details from getPlayState. stop clears the track and
 * the notification, and onDestroy releases the player.
 */
package com.hj.huijing.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AudioPlayService extends Service {
    private static final String TAG = "AudioPlayService";
    private static final String CHANNEL_ID = "audio_play";
    private static final int NOTIFICATION_ID = 1001;

    private final AudioBinder binder = new AudioBinder();
    private MediaPlayer player;
    private boolean prepared;
    private String currentUrl = "";
    private String currentTitle = "";
    private String currentAuthor = "";
    /**
     * Chosen rate, kept while paused or between tracks and applied whenever playback starts; at 1
     * applySpeed is skipped.
     */
    private float speed = 1f;

    /**
     * Returned from onBind so a client bound in the same process can call the service's methods
     * directly.
     */
    public class AudioBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started calls carry no commands here, and after being killed the service is not
        // recreated by the system.
        return START_NOT_STICKY;
    }

    public void play(String url, String title, String author, String cover) {
        // The player and its three listeners are built once, on the first play, and reused for
        // later tracks.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The flag is set before start so isPlaying and the notification built by
                    // changed() already see the track as playing.
                    prepared = true;
                    mp.start();
                    if (speed != 1f) {
                        applySpeed();
                    }
                    changed();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    changed();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "player error " + what + "/" + extra + ": " + currentUrl);
                    // reset returns the player to idle for the next play, and returning true marks
                    // the error handled, so the completion listener is not called as well.
                    prepared = false;
                    mp.reset();
                    changed();
                    return true;
                }
            });
        }
        // Null arguments become empty strings, so getPlayState and the notification never carry
        // null.
        currentUrl = url == null ? "" : url;
        currentTitle = title == null ? "" : title;
        currentAuthor = author == null ? "" : author;
        // Cleared first so calls made during the asynchronous prepare treat the track as not
        // ready.
        prepared = false;
        try {
            // reset brings the player to idle from any state, as setDataSource requires;
            // prepareAsync returns at once and onPrepared starts playback later.
            player.reset();
            player.setDataSource(currentUrl);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + currentUrl + " (cover " + cover + ")", e);
            player.reset();
        }
        // The state is broadcast even after a failure, so listeners see the new title with
        // isPlaying false.
        changed();
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            changed();
        }
    }

    public void resume() {
        // Nothing happens while the track is still preparing or after an error; after completion
        // prepared stays true, so start plays the track again.
        if (prepared && !isPlaying()) {
            player.start();
            if (speed != 1f) {
                applySpeed();
            }
            changed();
        }
    }

    /**
     * Sends the broadcast without showNotification, then removes the notification; the player
     * object is kept for the next play.
     */
    public void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        currentUrl = "";
        currentTitle = "";
        currentAuthor = "";
        sendState();
        notificationManager().cancel(NOTIFICATION_ID);
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            changed();
        }
    }

    public void setPlaybackSpeed(float speed) {
        // Zero or negative rates are ignored; a valid rate is stored even when paused and used at
        // the next start.
        if (speed <= 0) {
            return;
        }
        this.speed = speed;
        if (isPlaying()) {
            applySpeed();
            changed();
        }
    }

    /**
     * Position and duration are in ms and stay 0 unless prepared, or when the player throws
     * IllegalStateException.
     */
    public Map<String, Object> getPlayState() {
        Map<String, Object> state = new HashMap<>();
        state.put("isPlaying", isPlaying());
        state.put("isPrepared", prepared);
        state.put("currentUrl", currentUrl);
        state.put("currentTitle", currentTitle);
        state.put("currentAuthor", currentAuthor);
        int position = 0;
        int duration = 0;
        if (prepared) {
            try {
                position = player.getCurrentPosition();
                duration = player.getDuration();
            } catch (IllegalStateException e) {
                Log.w(TAG, "state unavailable: " + e.getMessage());
            }
        }
        state.put("currentPosition", position);
        state.put("duration", duration);
        return state;
    }

    /**
     * An IllegalStateException from isPlaying, e.g. in the error state, counts as not playing
     * instead of reaching the caller.
     */
    private boolean isPlaying() {
        try {
            return prepared && player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void applySpeed() {
        try {
            // PlaybackParams exists from API 23 and the rate may be refused by the device; any
            // failure is only logged.
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (Exception e) {
            Log.w(TAG, "cannot set speed " + speed + ": " + e.getMessage());
        }
    }

    private void changed() {
        sendState();
        showNotification();
    }

    private void sendState() {
        Intent intent = new Intent("AUDIO_PLAY_STATE_CHANGED");
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void showNotification() {
        NotificationManager manager = notificationManager();
        Notification.Builder builder;
        // Channels exist from Android O; creating a channel with an existing id again does not add
        // a second channel, so this runs on every refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "音频播放",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        boolean playing = isPlaying();
        builder.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(TextUtils.isEmpty(currentTitle) ? "音频播放" : currentTitle)
                .setContentText(currentAuthor)
                .setOngoing(playing)
                .addAction(action(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "暂停" : "播放", "AUDIO_PLAY_PAUSE", 1))
                .addAction(action(android.R.drawable.ic_menu_close_clear_cancel, "关闭", "AUDIO_CLOSE", 2));
        // Tapping the notification opens the app's launcher activity when the package has one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            Log.w(TAG, "notification not allowed: " + e.getMessage());
        }
    }

    /**
     * Distinct request codes, 1 and 2, keep the two broadcast PendingIntents apart under
     * FLAG_UPDATE_CURRENT.
     */
    private Notification.Action action(int icon, String title, String action, int requestCode) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, pendingIntent).build();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The player is released and nulled, so a later play on this instance would build a new
        // one.
        notificationManager().cancel(NOTIFICATION_ID);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        super.onDestroy();
    }
}
