/*
 * Replacement for UltimateBarX of the status-bar library the app was built
 * with: statusBarOnly(activity) starts a setting (an Operator) for the
 * activity's status bar alone.
 */
package com.zackratos.ultimatebarx.ultimatebarx.java;

import android.app.Activity;

public final class UltimateBarX {

    private UltimateBarX() {
    }

    public static Operator statusBarOnly(Activity activity) {
        return new Operator(activity);
    }
}
