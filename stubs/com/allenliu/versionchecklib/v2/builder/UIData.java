/*
 * Replacement for UIData of the update-dialog library the app was built with:
 * create() makes it; setDownloadUrl, setTitle and setContent fill it.
 */
package com.allenliu.versionchecklib.v2.builder;

public class UIData {

    String downloadUrl;
    String title = "";
    String content = "";

    private UIData() {
    }

    public static UIData create() {
        return new UIData();
    }

    public UIData setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public UIData setTitle(String title) {
        this.title = title;
        return this;
    }

    public UIData setContent(String content) {
        this.content = content;
        return this;
    }
}
