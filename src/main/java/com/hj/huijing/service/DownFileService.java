/*
 * Started service that downloads each URL on its own background thread and reports to the static
 * listener on the main thread. A URL is taken only once while its download runs; a repeat start
 * for it, or a start without a URL, is dropped. Progress goes out once per whole percent; success
 * sends a DownloadTask named by the tag, or by the URL when there is no tag, and failure sends the
 * exception. The running set changes only on the main thread, and the service stops itself once
 * that set is empty.
 */
package com.hj.huijing.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import tools.DownloadTask;
import tools.FileDownloader;

public class DownFileService extends Service {
    private static final String TAG = "DownFileService";
    private static final String EXTRA_TAG = "tag";
    private static final String EXTRA_URL = "url";

    /**
     * Static, so it is shared by every instance and read again at each report; while null, reports
     * are dropped.
     */
    public static DownloadListener listener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> running = new HashSet<>();
    /**
     * The newest start id, so stopSelf(int) stops the service only when no later start request has
     * arrived.
     */
    private int lastStartId;

    public interface DownloadListener {
        void onProgress(String url, int progress);

        void onComplete(DownloadTask task);

        void onError(String url, Throwable throwable);
    }

    public static void start(Context ctx, String tag, String url) {
        start(ctx, DownFileService.class, tag, url);
    }

    /**
     * Protected so a subclass can start itself with the same extras.
     */
    protected static void start(Context ctx, Class<? extends DownFileService> type, String tag, String url) {
        Intent intent = new Intent(ctx, type);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_URL, url);
        ctx.startService(intent);
    }

    /** The listener this service reports to. */
    protected DownloadListener currentListener() {
        return listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent counts as a start without a URL.
        final String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        // Set.add returns false for a URL already downloading, so one URL is never fetched twice
        // at once; stopIfIdle still runs so a dropped start cannot keep an idle service alive.
        if (TextUtils.isEmpty(url) || !running.add(url)) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra(EXTRA_TAG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = FileDownloader.fetch(DownFileService.this, url, new FileDownloader.ProgressListener() {
                        // Starts at -1 so the first percent, even 0, is sent.
                        private int lastPercent = -1;

                        @Override
                        public void onProgress(long current, long total) {
                            // E.g. 3,500 of 10,000 bytes gives 35 in long math; unknown totals of
                            // 0 or less and repeats of the last percent are skipped, so at most
                            // 101 reports are posted.
                            final int percent = total > 0 ? (int) (current * 100 / total) : 0;
                            if (total <= 0 || percent == lastPercent) {
                                return;
                            }
                            lastPercent = percent;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DownloadListener current = currentListener();
                                    if (current != null) {
                                        current.onProgress(tag, percent);
                                    }
                                }
                            });
                        }
                    });
                    // finish runs the report before removing the URL, both on the main thread, so
                    // the listener hears of completion before the service can stop.
                    finish(url, new Runnable() {
                        @Override
                        public void run() {
                            DownloadListener current = currentListener();
                            if (current != null) {
                                // Without a tag the URL names the task.
                                current.onComplete(new DownloadTask(tag != null ? tag : url, file));
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.e(TAG, "download failed: " + url, e);
                    finish(url, new Runnable() {
                        @Override
                        public void run() {
                            DownloadListener current = currentListener();
                            if (current != null) {
                                current.onError(tag, e);
                            }
                        }
                    });
                }
            }
        }, getClass().getSimpleName()).start();
        return START_NOT_STICKY;
    }

    private void finish(final String url, final Runnable report) {
        // Posting keeps every change to running on the main thread, where onStartCommand also
        // runs, so the HashSet needs no lock.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                report.run();
                running.remove(url);
                stopIfIdle();
            }
        });
    }

    /**
     * stopSelf with the last start id is ignored if a newer start came in meanwhile.
     */
    private void stopIfIdle() {
        if (running.isEmpty()) {
            stopSelf(lastStartId);
        }
    }
}
