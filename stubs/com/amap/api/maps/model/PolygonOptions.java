// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** How an area is drawn: its outline, stroke (px) and fill. */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private AMapPara.LineJoinType lineJoinType = AMapPara.LineJoinType.LineJoinBevel;
    private float strokeWidth = 10;
    private int strokeColor = 0xFF000000;
    private int fillColor = 0xFF000000;
    private float zIndex;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public PolygonOptions lineJoinType(AMapPara.LineJoinType type) {
        lineJoinType = type;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
