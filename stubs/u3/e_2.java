/*
 * Replacement for the POST-string builder of the HTTP helper library the app
 * was built with (an obfuscated class): a(url), c(content), d(media type),
 * then b() builds the request call.
 */
package u3;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class e_2 {

    private static final MediaType DEFAULT_MEDIA_TYPE = MediaType.parse("text/plain;charset=utf-8");

    private String url;
    private String content;
    private MediaType mediaType;

    e_2() {
    }

    public e_2 a(String url) {
        this.url = url;
        return this;
    }

    public e_2 c(String content) {
        this.content = content;
        return this;
    }

    public e_2 d(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public g_2 b() {
        final String requestUrl = url;
        final String body = content == null ? "" : content;
        final MediaType type = mediaType == null ? DEFAULT_MEDIA_TYPE : mediaType;
        return new g_2(new g_2.RequestFactory() {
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
