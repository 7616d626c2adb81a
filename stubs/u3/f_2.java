/*
 * Replacement for the GET builder of the HTTP helper library the app was
 * built with (an obfuscated class): a(url), then c() builds the request call.
 */
package u3;

import okhttp3.Request;

public final class f_2 {

    private String url;

    f_2() {
    }

    public f_2 a(String url) {
        this.url = url;
        return this;
    }

    public g_2 c() {
        final String requestUrl = url;
        return new g_2(new g_2.RequestFactory() {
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
