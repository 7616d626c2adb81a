/*
 * Replacement for ForceUpdateListener of the update-dialog library the app was
 * built with: onShouldForceUpdate is called when the user tries to leave a
 * forced update.
 */
package com.allenliu.versionchecklib.v2.callback;

public interface ForceUpdateListener {
    void onShouldForceUpdate();
}
