/*
 * Stand-in for the location result of the AMap location SDK (a location server
 * and device service that can't be had here): a platform Location plus an
 * error code and text, the kind of fix, and the address parts that the
 * platform Geocoder can give (empty when it gives none).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_CACHE = 4;
    public static final int LOCATION_TYPE_NETWORK = 5;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private int locationType;
    private String address = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";
    private String cityCode = "";
    private String adCode = "";
    private String aoiName = "";
    private String poiName = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public int getLocationType() {
        return locationType;
    }

    void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = orEmpty(address);
    }

    public String getProvince() {
        return province;
    }

    void setProvince(String province) {
        this.province = orEmpty(province);
    }

    public String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = orEmpty(city);
    }

    public String getDistrict() {
        return district;
    }

    void setDistrict(String district) {
        this.district = orEmpty(district);
    }

    public String getStreet() {
        return street;
    }

    void setStreet(String street) {
        this.street = orEmpty(street);
    }

    public String getStreetNum() {
        return streetNum;
    }

    void setStreetNum(String streetNum) {
        this.streetNum = orEmpty(streetNum);
    }

    /**
     * The city and area codes have no setters, so they always stay empty here, unlike the AMap
     * SDK, which fills them on a successful fix.
     */
    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAoiName() {
        return aoiName;
    }

    void setAoiName(String aoiName) {
        this.aoiName = orEmpty(aoiName);
    }

    public String getPoiName() {
        return poiName;
    }

    void setPoiName(String poiName) {
        this.poiName = orEmpty(poiName);
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
