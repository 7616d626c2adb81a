// Replacement for the ad SDK's common library (com.czhj.sdk.common.track), which can't be had
// here: sends tracking URLs with GET on a background thread, retrying on failure, and reports the
// outcome to a listener.
package com.czhj.sdk.common.track;

import com.czhj.volley.NetworkResponse;
import com.czhj.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackManager {
    private static final int TIMEOUT_MS = 10000;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "czhj-track");
        thread.setDaemon(true);
        return thread;
    });

    public interface Listener {
        void onSuccess(AdTracker tracker, NetworkResponse response);

        void onErrorResponse(AdTracker tracker, VolleyError error);
    }

    /**
     * Sends the tracker's URL. With replaceMacro the macros are filled in first. With async the
     * request runs on a background thread, otherwise on the calling thread. A failed request is
     * tried again up to the tracker's retry count; only the last outcome reaches the listener.
     */
    public static void sendTracking(final AdTracker tracker, final BaseMacroCommon macroCommon, boolean replaceMacro,
                                    boolean async, final Listener listener) {
        if (tracker == null) {
            return;
        }
        final String url = replaceMacro && macroCommon != null ? macroCommon.macroProcess(tracker.getUrl()) : tracker.getUrl();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                VolleyError lastError = new VolleyError("empty tracking url");
                int attempts = Math.max(0, tracker.getRetryNum()) + 1;
                for (int i = 0; url != null && !url.isEmpty() && i < attempts; i++) {
                    try {
                        NetworkResponse response = get(url);
                        if (response.statusCode >= 200 && response.statusCode < 300) {
                            if (listener != null) {
                                listener.onSuccess(tracker, response);
                            }
                            return;
                        }
                        lastError = new VolleyError(response);
                    } catch (Exception e) {
                        lastError = new VolleyError(e);
                    }
                }
                if (listener != null) {
                    listener.onErrorResponse(tracker, lastError);
                }
            }
        };
        if (async) {
            EXECUTOR.execute(task);
        } else {
            task.run();
        }
    }

    private static NetworkResponse get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            return new NetworkResponse(code, out.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
