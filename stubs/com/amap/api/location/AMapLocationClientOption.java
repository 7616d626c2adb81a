/*
 * Stand-in for the location options of the AMap location SDK (a location
 * server and device service that can't be had here). The stand-in client
 * always makes one fix and reads only whether an address is wanted; the other
 * settings have nothing to change in it.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    private boolean needAddress = true;

    /**
     * Unlike AMap's option, this and the next three setters store nothing.
     */
    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose locationPurpose) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public enum AMapLocationPurpose {
        SignIn
    }
}
