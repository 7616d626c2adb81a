/*
 * Tests the android bridge's getLocation, which reports its result to a named page function
 * through evaluateJavascript. With fine location granted, a fix simulated on the shadow
 * LocationManager must come back as success with its coordinates and accuracy. Without a fix, the
 * page gets a failure carrying AMap's location-failure code and an error text.
 */
package com.hj.huijing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final PageHarness h = new PageHarness();

    @Test
    public void locationReachesThePage() {
        // Permission is granted before the call in both tests, so the only difference between them
        // is whether a fix exists.
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.5);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // Sets the location the shadow LocationManager reports for the GPS provider.
        shadowOf(h.activity.getSystemService(LocationManager.class)).simulateLocation(fix);

        h.android().getLocation("onLocation");
        // lastCall runs posted work and then parses the JSON argument of the last evaluated
        // onLocation(...) call.
        JsonObject result = h.lastCall("onLocation");
        assertTrue(result.toString(), result.get("success").getAsBoolean());
        assertEquals(30.25, result.get("latitude").getAsDouble(), 1e-9);
        assertEquals(120.5, result.get("longitude").getAsDouble(), 1e-9);
        // Accuracy is set as a float, so it is compared with a looser tolerance than the
        // coordinates.
        assertEquals(8.0, result.get("accuracy").getAsDouble(), 1e-6);
    }

    @Test
    public void noLocationReportsFailure() {
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No fix was simulated here.
        h.android().getLocation("onLocation");
        JsonObject result = h.lastCall("onLocation");
        assertFalse(result.get("success").getAsBoolean());
        assertEquals(AMapLocation.ERROR_CODE_FAILURE_LOCATION, result.get("errorCode").getAsInt());
        assertTrue(result.has("errorInfo"));
    }
}
