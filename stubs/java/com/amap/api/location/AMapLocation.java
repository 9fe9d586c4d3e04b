// Stand-in for AMap's location result (see AMapLocationClient): a fix with its address parts.
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";
    private String adCode = "";
    private String poiName = "";

    AMapLocation(int errorCode) {
        super("");
        this.errorCode = errorCode;
    }

    AMapLocation(Location location) {
        super(location);
        this.errorCode = 0;
    }

    /** The Geocoder's address; adCode, which Address has no field for, comes in its extras. */
    void setAddress(Address address) {
        province = orEmpty(address.getAdminArea());
        city = orEmpty(address.getLocality());
        district = orEmpty(address.getSubLocality());
        street = orEmpty(address.getThoroughfare());
        streetNum = orEmpty(address.getSubThoroughfare());
        poiName = orEmpty(address.getFeatureName());
        if (address.getExtras() != null) {
            // adCode stays empty unless the Address carries an adCode extra, unlike AMap, whose
            // successful fixes carry their area code.
            adCode = orEmpty(address.getExtras().getString("adCode"));
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getPoiName() {
        return poiName;
    }
}
