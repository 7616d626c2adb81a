/*
 * Replacement for a bar helper of the utility library the app was built with
 * (an obfuscated class): b gives the status bar height in px.
 */
package y;

import android.content.res.Resources;

public final class c_2 {

    private c_2() {
    }

    public static int b() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
