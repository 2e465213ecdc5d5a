// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A marker to add: where, its icon and how it is placed on the point (anchor: fractions of the icon). */
public final class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    float alpha = 1f, rotate, anchorX = 0.5f, anchorY = 1f;
    int zIndex;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public LatLng getPosition() { return position; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public BitmapDescriptor getIcon() { return icon; }
    public MarkerOptions alpha(float alpha) { this.alpha = alpha; return this; }
    public MarkerOptions rotate(float rotate) { this.rotate = rotate; return this; }
    public MarkerOptions zIndex(int zIndex) { this.zIndex = zIndex; return this; }

    public MarkerOptions anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    @Override
    Overlay newOverlay(BaiduMap map) {
        return new Marker(map, this);
    }
}
