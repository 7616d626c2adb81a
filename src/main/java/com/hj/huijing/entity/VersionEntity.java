/*
 * Pairs a numeric version code with its display name in two public, mutable fields.
 */
package com.hj.huijing.entity;

public class VersionEntity {
    public int versionCode;
    public String versionName;

    public VersionEntity(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }
}
