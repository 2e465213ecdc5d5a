// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/** A marker on the map; it shows at most one info window. */
public final class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotate;
    private final float anchorX, anchorY;
    final int zIndex;
    private Bundle extraInfo;
    private InfoWindow infoWindow;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map);
        position = options.position;
        icon = options.icon;
        rotate = options.rotate;
        anchorX = options.anchorX;
        anchorY = options.anchorY;
        // The options' alpha is dropped; the SDK's Marker keeps it and gives it back through
        // getAlpha.
        zIndex = options.zIndex;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    /** Degrees anticlockwise. */
    public float getRotate() { return rotate; }
    public void setRotate(float rotate) { this.rotate = rotate; }
    public float getAnchorX() { return anchorX; }
    public float getAnchorY() { return anchorY; }
    public Bundle getExtraInfo() { return extraInfo; }
    public void setExtraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; }

    /** The info window shown, or null. */
    public InfoWindow getInfoWindow() { return infoWindow; }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        map.showInfoWindow(this, window);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) map.hideInfoWindow(infoWindow);
        infoWindow = null;
    }

    @Override
    public void remove() {
        hideInfoWindow();
        super.remove();
    }
}
