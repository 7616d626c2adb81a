/*
 * Stand-in for the location client of the AMap location SDK (a location server
 * and device service that can't be had here). It makes one fix from the
 * platform: the newest last-known location of the GPS, network and passive
 * providers, with address parts from android.location.Geocoder when one is
 * present and an address is wanted. The result, or an error (12 without a
 * location permission, 4 when no provider has a location), is handed to the
 * listener on the main looper.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private static final String TAG = "AMapLocationClient";
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private volatile boolean destroyed;

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Each call posts at most one result, built from cached last-known locations; no fresh fix is
     * requested and nothing repeats, unlike the AMap SDK, whose default option keeps locating at
     * its interval until stopLocation. Of the option, only isNeedAddress is read.
     */
    public void startLocation() {
        if (destroyed) {
            Log.w(TAG, "startLocation after onDestroy");
            return;
        }
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            deliver(error(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
            return;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        boolean denied = false;
        if (manager != null) {
            for (String provider : PROVIDERS) {
                try {
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                        best = candidate;
                    }
                } catch (SecurityException e) {
                    denied = true;
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "no provider " + provider);
                }
            }
        }
        if (best == null) {
            if (denied) {
                deliver(error(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"));
            } else {
                deliver(error(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "无可用定位"));
            }
            return;
        }

        AMapLocation result = new AMapLocation(best);
        result.setErrorCode(AMapLocation.LOCATION_SUCCESS);
        result.setErrorInfo("success");
        result.setLocationType(typeOf(best.getProvider()));
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            lookUpAddress(result);
        } else {
            deliver(result);
        }
    }

    public void onDestroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void lookUpAddress(final AMapLocation result) {
        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                geocoder.getFromLocation(result.getLatitude(), result.getLongitude(), 1,
                        new Geocoder.GeocodeListener() {
                            @Override
                            public void onGeocode(List<Address> addresses) {
                                fillAddress(result, addresses);
                                deliver(result);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Log.w(TAG, "geocoder error: " + errorMessage);
                                deliver(result);
                            }
                        });
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "geocoder error", e);
                deliver(result);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fillAddress(result, geocoder.getFromLocation(result.getLatitude(), result.getLongitude(), 1));
                } catch (IOException | IllegalArgumentException e) {
                    Log.w(TAG, "geocoder error", e);
                }
                deliver(result);
            }
        }, "AMapLocationGeocoder").start();
    }

    private static void fillAddress(AMapLocation result, List<Address> addresses) {
        if (addresses == null || addresses.isEmpty() || addresses.get(0) == null) {
            return;
        }
        Address address = addresses.get(0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line != null) {
                lines.append(line);
            }
        }
        result.setAddress(lines.toString());
        result.setProvince(address.getAdminArea());
        result.setCity(address.getLocality() != null ? address.getLocality() : address.getSubAdminArea());
        result.setDistrict(address.getSubLocality());
        result.setStreet(address.getThoroughfare());
        result.setStreetNum(address.getSubThoroughfare());
        result.setAoiName(address.getPremises());
        result.setPoiName(address.getFeatureName());
    }

    private static int typeOf(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return AMapLocation.LOCATION_TYPE_GPS;
        }
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            return AMapLocation.LOCATION_TYPE_NETWORK;
        }
        return AMapLocation.LOCATION_TYPE_CACHE;
    }

    private boolean hasPermission(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static AMapLocation error(int code, String info) {
        AMapLocation location = new AMapLocation("");
        location.setErrorCode(code);
        location.setErrorInfo(info);
        return location;
    }

    private void deliver(final AMapLocation location) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AMapLocationListener current = listener;
                if (!destroyed && current != null) {
                    current.onLocationChanged(location);
                }
            }
        });
    }
}
