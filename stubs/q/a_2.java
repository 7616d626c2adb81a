/*
 * Replacement for the entry point of the update-dialog library the app was
 * built with (an obfuscated class): c() is the single instance, b(uiData)
 * starts a download-only mission for the given dialog data.
 */
package q;

import r.b_2;
import r.e_2;

public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private a_2() {
    }

    public static a_2 c() {
        return INSTANCE;
    }

    public b_2 b(e_2 uiData) {
        return new b_2(uiData);
    }
}
