// Stand-in for the Baidu map SDK's in-city place search query (com.baidu.mapapi.search.poi.PoiCitySearchOption); the stand-in search holds no places, so the query is not kept.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
    public PoiCitySearchOption city(String city) {
        return this;
    }

    public PoiCitySearchOption keyword(String keyword) {
        return this;
    }

    public PoiCitySearchOption pageNum(int pageNum) {
        return this;
    }
}
