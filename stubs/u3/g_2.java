/*
 * Replacement for the request call of the HTTP helper library the app was
 * built with (an obfuscated class): b(callback) runs the request on OkHttp's
 * threads and calls the callback on the main thread, d(body, id) for a 2xx
 * response and c(call, exception, id) for a failure or any other code.
 */
package u3;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class g_2 {

    private static final String TAG = "HttpRequest";

    interface RequestFactory {
        Request create();
    }

    private static final int REQUEST_ID = 0;

    private final RequestFactory factory;

    g_2(RequestFactory factory) {
        this.factory = factory;
    }

    public void b(final w3.b_2 callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = factory.create();
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, "Bad request", e);
            postError(mainHandler, callback, null, e);
            return;
        }
        a_2.client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Request failed: " + call.request().url(), e);
                postError(mainHandler, callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        postError(mainHandler, callback, call,
                                new IOException("HTTP " + response.code() + " " + response.message()));
                        return;
                    }
                    final String text = body == null ? "" : body.string();
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.d(text, REQUEST_ID);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Reading response failed: " + call.request().url(), e);
                    postError(mainHandler, callback, call, e);
                }
            }
        });
    }

    private void postError(Handler mainHandler, final w3.b_2 callback, final Call call, final Exception e) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.c(call, e, REQUEST_ID);
            }
        });
    }
}
