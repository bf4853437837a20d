// Stand-in for the Baidu map SDK's indoor place result (com.baidu.mapapi.search.poi.PoiIndoorResult); never delivered.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
