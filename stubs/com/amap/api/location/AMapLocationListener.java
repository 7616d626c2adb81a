/*
 * Stand-in for the location listener of the AMap location SDK (a location
 * server and device service that can't be had here).
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
