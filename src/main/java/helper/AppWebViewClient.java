/*
 * Sends links the X5 web view is about to open to one of two places. http, https, file and
 * scheme-less URLs stay in the page. Any other scheme becomes an Intent that MainActivity starts.
 * An intent: link is parsed with its embedded extras, and other schemes become a plain view action
 * on the URI.
 */
package helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.hj.huijing.app.MainActivity;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class AppWebViewClient extends WebViewClient {
    private static final String TAG = "AppWebViewClient";
    private final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        // A URL with no scheme, such as a relative path, is also left for the web view to load.
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            Intent intent = "intent".equalsIgnoreCase(scheme)
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Marking the intent browsable and dropping any component and selector the link named
            // leaves the choice of target app to the system, which resolves it from action and
            // data.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + url);
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + url, e);
        }
        // True is returned even when no app could open the link, so the web view never tries to
        // load a non-web scheme itself.
        return true;
    }
}
