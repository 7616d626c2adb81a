/*
 * Stand-in for the location options of the AMap location SDK (a location
 * server and device service that can't be had here). The stand-in client
 * always makes one fix and reads only whether an address is wanted; the other
 * settings are kept as given.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    private AMapLocationPurpose locationPurpose;
    private boolean onceLocation;
    private boolean onceLocationLatest;
    private long httpTimeOut = 30000;
    private boolean needAddress = true;

    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose locationPurpose) {
        this.locationPurpose = locationPurpose;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
        return this;
    }

    public AMapLocationClientOption setHttpTimeOut(long httpTimeOut) {
        this.httpTimeOut = httpTimeOut;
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
        SignIn,
        Transport,
        Sport
    }
}
