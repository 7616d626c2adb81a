/*
 * Replacement for the string callback of the HTTP helper library the app was
 * built with (an obfuscated class): c is called on failure, d with the body
 * of a successful response; both on the main thread.
 */
package w3;

import okhttp3.Call;

public abstract class b_2 {

    public abstract void c(Call call, Exception e, int id);

    public abstract void d(String response, int id);
}
