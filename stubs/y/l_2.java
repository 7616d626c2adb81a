/*
 * Replacement for a string helper of the utility library the app was built
 * with (an obfuscated class): a tells whether a string is null or empty.
 */
package y;

public final class l_2 {

    private l_2() {
    }

    public static boolean a(String text) {
        return text == null || text.length() == 0;
    }
}
