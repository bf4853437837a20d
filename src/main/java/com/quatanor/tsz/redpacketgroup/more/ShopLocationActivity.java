/*
 * Shows a shop's position on a Baidu map and tracks the device. checkIntent stores a
 * "longitude|latitude" string, and onCreate centres the map on it at zoom 18 before configuring a
 * location client for high-accuracy GPS fixes in bd09ll coordinates every five seconds. Each fix
 * places the my-location marker at the shop coordinates, and only the first fix animates the
 * camera to the device. onStart and onStop start and stop the client, and onDestroy turns off the
 * location layer and destroys the map view.
 */
package com.quatanor.tsz.redpacketgroup.more;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;

public class ShopLocationActivity extends BaseActivity {

    public static final String PARAM_SHOP_COORBD_STRING="coordBD";
    public static final String PARAM_ACTIVITY_FLAG_INT="activityFlag";

    private int activityFlag;
    private MapView mapView;
    private BaiduMap map;
    private String destCoord;
    /**
     * Holds longitude at index 0 and latitude at index 1; both are parsed again on every location
     * callback.
     */
    private String[] split;
    private LocationClient locationClient;
    private Boolean isFirstRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.shop_location));
        setContentView(R.layout.activity_shop_location);
        // Set before any fix arrives, so only the first callback moves the camera.
        isFirstRequest = true;
        // initView must run first because it creates locationClient, which initData then
        // configures.
        initView();
        initData();
    }

    private void initData() {

        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // Requests a new fix every 5000 ms, so the listener fires repeatedly rather than once.
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);

    }

    private void initView() {
        // Splits on the pipe character: "116.40|39.90" gives longitude 116.40 and latitude 39.90.
        // A string with no pipe has no index 1, and the parse below then throws
        // ArrayIndexOutOfBoundsException.
        split = destCoord.split("\\u007C");

        mapView = (MapView) findViewById(R.id.bmapView);
        map = mapView.getMap();
        // Zoom is kept between 11 and 20; the starting level of 18 lies inside that range.
        map.setMaxAndMinZoomLevel(20, 11);
        LatLng latLng = new LatLng(Double.parseDouble(split[1]), Double.parseDouble(split[0]));
        MapStatus mapStatus = new MapStatus.Builder().target(latLng).zoom(18).build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        map.setMapStatus(mapStatusUpdate);

        locationClient=new LocationClient(this);
        locationClient.registerLocationListener(new ShopLocationListener());

    }

    @Override
    protected void onStart() {
        map.setMyLocationEnabled(true);
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        locationClient.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        map.setMyLocationEnabled(false);
        mapView.onDestroy();
        super.onDestroy();
    }

    class ShopLocationListener implements BDLocationListener{

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // The marker data comes from the stored shop coordinates, not from bdLocation, so the
            // marker stays on the shop on every update.
            MyLocationData locData = new MyLocationData.Builder()
                    .latitude(Double.parseDouble(split[1]))
                    .longitude(Double.parseDouble(split[0]))
                    .build();
            map.setMyLocationData(locData);
            if (isFirstRequest) {
                isFirstRequest = false;
                LatLng deviceLatLng = new LatLng(bdLocation.getLatitude(),
                        bdLocation.getLongitude());
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(deviceLatLng);
                map.animateMapStatus(mapStatusUpdate);
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        destCoord = intent.getStringExtra(PARAM_SHOP_COORBD_STRING);
        activityFlag=intent.getIntExtra(PARAM_ACTIVITY_FLAG_INT,0);
        // Accepts any value other than the empty string; activityFlag defaults to 0 and does not
        // affect the result.
        return !"".equals(destCoord);
    }
}
