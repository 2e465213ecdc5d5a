// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A circle to add: centre, radius (m), outline and fill. */
public final class CircleOptions extends OverlayOptions {
    LatLng center;
    int radius, fillColor = 0xFF000000, zIndex;
    Stroke stroke = new Stroke(5, 0xFF000000);

    public CircleOptions center(LatLng center) { this.center = center; return this; }
    public CircleOptions radius(int radius) { this.radius = radius; return this; }
    public CircleOptions fillColor(int color) { fillColor = color; return this; }
    public CircleOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }
    public CircleOptions stroke(Stroke stroke) { this.stroke = stroke; return this; }

    @Override
    Overlay newOverlay(BaiduMap map) {
        return new Circle(map, this);
    }
}
