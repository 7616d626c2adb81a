/*
 * Replacement for a device helper of the utility library the app was built
 * with (an obfuscated class): a gives the platform's API level.
 */
package y;

import android.os.Build;

public final class d_2 {

    private d_2() {
    }

    public static int a() {
        return Build.VERSION.SDK_INT;
    }
}
