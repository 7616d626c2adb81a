/*
 * Replacement for GetBuilder of the HTTP helper library the app was built
 * with: url, then build() makes the request call.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

public final class GetBuilder {

    private String url;

    public GetBuilder() {
    }

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        final String requestUrl = url;
        return new RequestCall(new RequestCall.RequestFactory() {
            @Override
            public Request create() {
                return new Request.Builder()
                        .url(requestUrl)
                        .get()
                        .build();
            }
        });
    }
}
