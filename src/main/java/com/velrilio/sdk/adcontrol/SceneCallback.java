package com.velrilio.sdk.adcontrol;

import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.base.WMLogUtil;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Follows one shown ad: its clicks, the auto-close timer of ad style 4, and its close, which is
 * delivered only once.
 */
public class SceneCallback {
    private final int channelId;
    private final String loadId;
    /**
     * The timer runs on the main thread, so onAutoClose runs there too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable autoClose;
    private volatile boolean autoClosed;
    private volatile boolean closed;
    private volatile int clicks;

    public SceneCallback(int channelId, String loadId) {
        this.channelId = channelId;
        this.loadId = loadId;
    }

    /**
     * Closes the ad after a random delay between start and end ms, unless it was closed before.
     */
    public void startAutoClose(long start, long end, final Runnable onAutoClose) {
        // The delay is uniform over start to end inclusive: start 3000 and end 5000 give 3000 to
        // 5000 ms. When end is not above start, start alone is used, with a negative start clamped
        // to 0.
        long delay = end > start ? start + ThreadLocalRandom.current().nextLong(end - start + 1) : Math.max(0, start);
        autoClose = new Runnable() {
            @Override
            public void run() {
                // A close that arrived first also blocks the timer here, not only through
                // removeCallbacks.
                if (!closed) {
                    autoClosed = true;
                    WMLogUtil.i("scene auto close " + channelId + " " + loadId);
                    onAutoClose.run();
                }
            }
        };
        handler.postDelayed(autoClose, delay);
    }

    public void onAdClick() {
        clicks++;
    }

    public void onAdClickDownload() {
        clicks++;
    }

    public void onAdClose() {
        closed = true;
        if (autoClose != null) {
            handler.removeCallbacks(autoClose);
        }
    }

    /**
     * True when this ad was already closed, so a second close is dropped.
     */
    public boolean interceptClose(int channelId, String loadId) {
        return closed && this.channelId == channelId && this.loadId != null && this.loadId.equals(loadId);
    }

    public boolean isAutoClosed() {
        return autoClosed;
    }
}
