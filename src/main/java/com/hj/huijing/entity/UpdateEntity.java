/*
 * Result of an update check: the offered version code, the download URL and whether the update is
 * forced, exposed through getters only.
 */
package com.hj.huijing.entity;

public class UpdateEntity {
    private int appVersionCode;
    private String downLoadUrl;
    private boolean forceUpdate;

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
