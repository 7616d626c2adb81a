/*
 * Replacement for AllenVersionChecker of the update-dialog library the app was
 * built with: getInstance() is the single instance, downloadOnly(uiData)
 * starts a download-only mission for the given dialog data.
 */
package com.allenliu.versionchecklib.v2;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;

public final class AllenVersionChecker {

    private static final AllenVersionChecker INSTANCE = new AllenVersionChecker();

    private AllenVersionChecker() {
    }

    public static AllenVersionChecker getInstance() {
        return INSTANCE;
    }

    public DownloadBuilder downloadOnly(UIData uiData) {
        return new DownloadBuilder(uiData);
    }
}
