// Stand-in for the Baidu location SDK's position fix (com.baidu.location.BDLocation).
package com.baidu.location;

/**
 * Only position and address, unlike the SDK's fix with accuracy, time and more.
 */
public class BDLocation {
    private double latitude;
    private double longitude;
    private Address address;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddr(Address address) {
        this.address = address;
    }

    public boolean hasAddr() {
        return address != null;
    }

    public String getCity() {
        return address == null ? null : address.city;
    }

    public String getCityCode() {
        return address == null ? null : address.cityCode;
    }
}
