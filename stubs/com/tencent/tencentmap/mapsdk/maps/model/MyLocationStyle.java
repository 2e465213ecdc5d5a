// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

/** How the user's location is shown: its icon. */
public final class MyLocationStyle {
    private BitmapDescriptor icon;
    private int type;
    private int strokeWidth;
    private int strokeColor;
    private int fillColor;

    public MyLocationStyle icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public MyLocationStyle strokeWidth(int width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle fillColor(int color) {
        fillColor = color;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return icon;
    }
}
