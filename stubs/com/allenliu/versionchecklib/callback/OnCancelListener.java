/*
 * Replacement for OnCancelListener of the update-dialog library the app was
 * built with: called when the user cancels the update dialog.
 */
package com.allenliu.versionchecklib.callback;

public interface OnCancelListener {
    void onCancel();
}
