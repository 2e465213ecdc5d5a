// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.List;

/** How an area is drawn: its outline, stroke (px), fill and layer. */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float strokeWidth = 10;
    private int strokeColor = 0xFF000000;
    private int fillColor = 0xFF000000;
    private int level;
    private int zIndex;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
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

    public PolygonOptions level(int level) {
        this.level = level;
        return this;
    }

    public PolygonOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
