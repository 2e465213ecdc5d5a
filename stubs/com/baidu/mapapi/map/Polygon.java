// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/** An area on the map. */
public final class Polygon extends Overlay {
    private final List<LatLng> points;

    Polygon(BaiduMap map, PolygonOptions options) {
        super(map);
        points = options.points;
    }

    public List<LatLng> getPoints() { return points; }
}
