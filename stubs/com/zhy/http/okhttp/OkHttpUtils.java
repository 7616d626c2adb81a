/*
 * Replacement for OkHttpUtils of the HTTP helper library the app was built
 * with: postString() starts a POST of a string body, get() a GET. Requests go
 * through one shared OkHttpClient; see RequestCall for how they are run.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

public final class OkHttpUtils {

    /**
     * The client is fixed here, where the library lets initClient replace it.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private OkHttpUtils() {
    }

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }
}
