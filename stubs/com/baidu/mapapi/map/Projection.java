// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/** Between the map's view (px) and the map, for the camera and the view's size at the time of the call. */
public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        return map.toLatLng(point.x, point.y);
    }

    public Point toScreenLocation(LatLng latLng) {
        double[] point = map.toScreen(latLng);
        return new Point((int) Math.round(point[0]), (int) Math.round(point[1]));
    }
}
