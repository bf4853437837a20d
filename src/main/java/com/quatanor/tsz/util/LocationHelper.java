/*
 * Wraps the Baidu location and POI search SDKs for one-shot lookups that report back through an
 * Android Handler. getLocation starts a client and takes the first fix, caching its coordinates
 * and city in shared preferences; when the fix has no address it falls back to getCacheLocation.
 * getCacheLocation reads that cache and substitutes a default city and fixed coordinates when any
 * field is missing. getLatAndLng resolves a keyword inside a city to the location of the first
 * matching POI. Results arrive as messages with what set to SUCCESSFUL_POSITIONING and the result
 * in obj, or with what 0 for a failed search.
 */
package com.quatanor.tsz.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.model.CityModel;

public class LocationHelper {

    /**
     * Message what value for a delivered location; failures from getLatAndLng use 0 instead.
     */
    public static final int SUCCESSFUL_POSITIONING = 200;

    /**
     * Shared preferences file that holds the last fix that had an address; all values are stored
     * as strings.
     */
    private static final String PREFERENCES_NAME = "cache_location";

    private static final String FIELD_LAT = "lat";

    private static final String FIELD_LNG = "lng";

    private static final String FIELD_CITY_NAME = "cityName";

    private static final String FIELD_CITY_CODE = "cityCode";

    static {
        // Runs once when the class is first used, so the application instance must already exist
        // by then.
        SDKInitializer.initialize(TszApplication.getInstance());
    }

    private LocationHelper() {

    }

    /**
     * Does nothing when handler is null. The reply always carries a BDLocation, either the new fix
     * or the cached/default one, so obj is never null.
     */
    public static void getLocation(final Context context, final Handler handler) {

        if (handler != null) {

            final LocationClient locationClient = new LocationClient(context);
            LocationClientOption option = new LocationClientOption();
            option.setCoorType("bd09ll");
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            // A 500 ms scan span would repeat fixes, but the listener stops the client after the
            // first one.
            option.setScanSpan(500);
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            final BDLocationListener listener = new BDLocationListener() {

                @SuppressLint("CommitPrefEdits")
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {

                    // Unregistering and stopping first makes this a one-shot call, so a later fix
                    // cannot send a second message.
                    locationClient.unRegisterLocationListener(this);
                    if (locationClient.isStarted()) {

                        locationClient.stop();
                    }
                    // Only fixes with an address overwrite the cache.
                    if (bdLocation != null && bdLocation.hasAddr()) {

                        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                        // commit writes synchronously, so the cache is updated before the handler
                        // is told.
                        sp.edit().putString(FIELD_LAT, bdLocation.getLatitude() + "")
                                .putString(FIELD_LNG, bdLocation.getLongitude() + "")
                                .putString(FIELD_CITY_NAME, bdLocation.getCity())
                                .putString(FIELD_CITY_CODE, bdLocation.getCityCode())
                                .commit();
                    } else {

                        bdLocation = getCacheLocation(context);
                    }
                    handler.sendMessage(handler.obtainMessage(SUCCESSFUL_POSITIONING, bdLocation));
                }
            };
            locationClient.registerLocationListener(listener);
            locationClient.start();
        }
    }

    /**
     * Builds a fresh BDLocation from the cache on each call and never returns null.
     */
    public static BDLocation getCacheLocation(Context c) {

        BDLocation bdLocation = new BDLocation();
        SharedPreferences sp = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        double lat = 0, lng = 0;
        String cityName, cityCode;
        try {
            // A missing or unparsable value leaves the coordinate at 0; for example, a stored
            // "abc" gives lat 0.
            lat = Double.parseDouble(sp.getString(FIELD_LAT, "0"));
        } catch (Exception e) {

        }
        try {
            lng = Double.parseDouble(sp.getString(FIELD_LNG, "0"));
        } catch (Exception e) {
        }
        cityCode = sp.getString(FIELD_CITY_CODE, "");
        cityName = sp.getString(FIELD_CITY_NAME, "");
        // Any incomplete field discards the whole cache, so a stored latitude of exactly 0 is also
        // treated as missing.
        if (lat == 0 || lng == 0 || "".equals(cityCode) || "".equals(cityName)) {

            // The default city's label and baiduId supply the address; the coordinates below are
            // fixed.
            CityModel defaultCity = new CityModel(c.getString(R.string.default_city));
            bdLocation.setAddr(new Address.Builder().city(defaultCity.label).cityCode(defaultCity.baiduId).build());
            bdLocation.setLatitude(31.218745);
            bdLocation.setLongitude(121.401280);
        } else {

            bdLocation.setAddr(new Address.Builder().city(cityName).cityCode(cityCode).build());
            bdLocation.setLongitude(lng);
            bdLocation.setLatitude(lat);
        }
        return bdLocation;
    }

    /**
     * Asynchronous: returns at once and reports later through handler, which must not be null.
     */
    public static void getLatAndLng(String city, String keyword, final Handler handler) {

        final PoiSearch poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {

            @Override
            public void onGetPoiResult(PoiResult poiResult) {

                if (poiResult != null && poiResult.error == SearchResult.ERRORNO.NO_ERROR) {

                    // Only the first POI of the result page is used; an empty page sends message
                    // 0.
                    if (poiResult.getAllPoi() != null && poiResult.getAllPoi().size() != 0) {

                        PoiInfo poiInfo = poiResult.getAllPoi().get(0);
                        handler.sendMessage(handler.obtainMessage(SUCCESSFUL_POSITIONING,
                                poiInfo.location));
                    } else {

                        handler.sendEmptyMessage(0);
                    }
                    poiSearch.destroy();
                } else {

                    handler.sendEmptyMessage(0);
                    poiSearch.destroy();
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

            }
        });
        poiSearch.searchInCity(new PoiCitySearchOption().city(city).pageNum(0).keyword(keyword));
    }
}
