/*
 * Replacement for PostStringBuilder of the HTTP helper library the app was
 * built with: url, content and mediaType, then build() makes the request call.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class PostStringBuilder {

    private static final MediaType DEFAULT_MEDIA_TYPE = MediaType.parse("text/plain;charset=utf-8");

    private String url;
    private String content;
    private MediaType mediaType;

    public PostStringBuilder() {
    }

    public PostStringBuilder url(String url) {
        this.url = url;
        return this;
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public RequestCall build() {
        final String requestUrl = url;
        // A null content is sent as an empty body here, where the library's string request throws
        // an IllegalArgumentException instead.
        final String body = content == null ? "" : content;
        final MediaType type = mediaType == null ? DEFAULT_MEDIA_TYPE : mediaType;
        return new RequestCall(new RequestCall.RequestFactory() {
            @Override
            public Request create() {
                return new Request.Builder()
                        .url(requestUrl)
                        .post(RequestBody.create(body, type))
                        .build();
            }
        });
    }
}
