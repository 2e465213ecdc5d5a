// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** An area to add: its corners, outline and fill. */
public final class PolygonOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<>();
    Stroke stroke = new Stroke(5, 0xFF000000);
    int fillColor = 0xFF000000, zIndex;

    public PolygonOptions points(List<LatLng> points) { this.points = new ArrayList<>(points); return this; }
    public PolygonOptions stroke(Stroke stroke) { this.stroke = stroke; return this; }
    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }

    @Override
    Overlay newOverlay(BaiduMap map) {
        return new Polygon(map, this);
    }
}
