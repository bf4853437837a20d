// Stand-in for the Baidu map SDK's camera change (com.baidu.mapapi.map.MapStatusUpdate); no map is drawn, so it carries nothing.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    MapStatusUpdate() {
    }
}
