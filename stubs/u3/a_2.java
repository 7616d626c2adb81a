/*
 * Replacement for the HTTP helper library the app was built with (an
 * obfuscated class): f() starts a POST of a string body, b() a GET. Requests
 * go through one shared OkHttpClient; see g_2 for how they are run.
 */
package u3;

import okhttp3.OkHttpClient;

public final class a_2 {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private a_2() {
    }

    static OkHttpClient client() {
        return CLIENT;
    }

    /**
     * POST of a string body.
     */
    public static e_2 f() {
        return new e_2();
    }

    /**
     * GET.
     */
    public static f_2 b() {
        return new f_2();
    }
}
