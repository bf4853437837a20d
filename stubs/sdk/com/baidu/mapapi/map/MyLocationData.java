// Stand-in for the Baidu map SDK's "my location" marker data (com.baidu.mapapi.map.MyLocationData).
package com.baidu.mapapi.map;

public final class MyLocationData {
    public final double latitude;
    public final double longitude;

    private MyLocationData(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The real builder also has accuracy and direction setters, absent here.
     */
    public static final class Builder {
        private double latitude;
        private double longitude;

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(latitude, longitude);
        }
    }
}
