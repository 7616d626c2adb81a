/*
 * Replacement for the JSON helper of a library the app was built with (an
 * obfuscated class): r gives the JSON text of an object, through Gson.
 */
package b;

import com.google.gson.Gson;

public final class a_2 {

    private static final Gson GSON = new Gson();

    private a_2() {
    }

    public static String r(Object object) {
        return GSON.toJson(object);
    }
}
