// Stand-in for the Baidu map SDK's map controller (com.baidu.mapapi.map.BaiduMap); no map is drawn, so the calls change nothing on screen.
package com.baidu.mapapi.map;

public class BaiduMap {
    BaiduMap() {
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
    }

    public void setMapStatus(MapStatusUpdate update) {
    }

    public void animateMapStatus(MapStatusUpdate update) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }
}
