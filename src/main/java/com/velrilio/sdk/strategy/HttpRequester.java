package com.velrilio.sdk.strategy;

import android.os.Handler;
import android.os.Looper;

import com.czhj.volley.NetworkResponse;
import com.czhj.volley.VolleyError;
import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.base.WMLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's HTTP client: the server-side show and reward records, and the requests of the
 * strategy, tracking and point senders. Requests run on a shared pool of background threads;
 * the callbacks of post are delivered on the main thread.
 */
public class HttpRequester {
    public static final int DEFAULT_TIMEOUT = 10000;

    /**
     * post delivers its callbacks here, so they always run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones. The threads
     * are daemons named sdk_http, so they do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "sdk_http");
        thread.setDaemon(true);
        return thread;
    });

    public interface ResponseCallback {
        void onSuccess();

        void onErrorResponse(VolleyError error);
    }

    /**
     * Posts a JSON record in the background: kind 1 is the show record, kind 2 the reward record.
     * A 2xx answer is a success; anything else, or no answer within timeout ms, is an error.
     */
    public static void post(final String url, final String body, final int kind, final int timeout,
                            final WindMillAdRequest request, final ResponseCallback callback) {
        submit(new Runnable() {
            @Override
            public void run() {
                // Any other kind only changes the name in the log.
                String name = kind == 1 ? "show" : kind == 2 ? "reward" : String.valueOf(kind);
                VolleyError failure = null;
                try {
                    // A timeout of 0 or below uses DEFAULT_TIMEOUT (10 s). The value applies to
                    // connecting and to each read separately.
                    request("POST", url, body, timeout > 0 ? timeout : DEFAULT_TIMEOUT);
                    WMLogUtil.d("server " + name + " record sent for load " + (request != null ? request.getLoadId() : ""));
                } catch (VolleyError error) {
                    WMLogUtil.d("server " + name + " record failed: " + error);
                    failure = error;
                }
                final VolleyError result = failure;
                // Without a callback, the result is only logged.
                if (callback != null) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result == null) {
                                callback.onSuccess();
                            } else {
                                callback.onErrorResponse(result);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void submit(Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * Runs one request on the calling thread. A body, when given, is sent as JSON. Only a 2xx
     * answer is returned; others are thrown as a VolleyError carrying the response.
     */
    public static NetworkResponse request(String method, String url, String body, int timeout) throws VolleyError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the character count. A fixed length lets
                // the body be sent without chunking.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            // getInputStream throws for 4xx and 5xx, so their body is read from getErrorStream,
            // which may be null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
                in.close();
            }
            NetworkResponse response = new NetworkResponse(code, data.toByteArray());
            // Anything outside 2xx is an error, including 1xx and redirects that were not
            // followed.
            if (code < 200 || code >= 300) {
                throw new VolleyError(response);
            }
            return response;
        } catch (VolleyError e) {
            throw e;
        } catch (Exception e) {
            // Bad URLs, timeouts and I/O failures become a VolleyError without a response.
            throw new VolleyError(e);
        } finally {
            // Disconnects on every path, whether the call succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
