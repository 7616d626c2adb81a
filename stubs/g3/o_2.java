/*
 * Stand-in for the browser engine's value callback (an obfuscated class of the
 * embedded browser SDK the app was built with). It mirrors
 * android.webkit.ValueCallback so that the stand-in WebView can hand results on.
 */
package g3;

public interface o_2<T> {
    void onReceiveValue(T value);
}
