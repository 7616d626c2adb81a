/*
 * Replacement for RequestCall of the HTTP helper library the app was built
 * with: execute(callback) runs the request on OkHttp's threads and calls the
 * callback on the main thread, onResponse(body, id) for a 2xx response and
 * onError(call, exception, id) for a failure or any other code.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RequestCall {

    private static final String TAG = "HttpRequest";

    public interface RequestFactory {
        Request create();
    }

    /**
     * Every call reports id 0, since these builders have no way to set an id.
     */
    private static final int REQUEST_ID = 0;

    private final RequestFactory factory;

    public RequestCall(RequestFactory factory) {
        this.factory = factory;
    }

    public void execute(final StringCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = factory.create();
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, "Bad request", e);
            postError(mainHandler, callback, null, e);
            return;
        }
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new Callback() {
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
                                callback.onResponse(text, REQUEST_ID);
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

    private void postError(Handler mainHandler, final StringCallback callback, final Call call, final Exception e) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, REQUEST_ID);
            }
        });
    }
}
