/*
 * Replacement for the force-update listener of the update-dialog library the
 * app was built with (an obfuscated interface): a is called when the user
 * tries to leave a forced update.
 */
package s;

public interface f_2 {
    void a();
}
