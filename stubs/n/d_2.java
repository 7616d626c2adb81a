/*
 * Replacement for the cancel listener of the update-dialog library the app
 * was built with (an obfuscated interface): called when the user cancels the
 * update dialog.
 */
package n;

public interface d_2 {
    void onCancel();
}
