// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

/** The map's gesture and compass switches. */
public final class UiSettings {
    private boolean compass, rotate, scroll, overlooking, zoom, doubleClickZoom = true, twoTouchClickZoom = true;

    UiSettings(BaiduMapOptions options) {
        rotate = options.rotate;
        scroll = options.scroll;
        overlooking = options.overlooking;
        zoom = options.zoom;
    }

    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public boolean isOverlookingGesturesEnabled() { return overlooking; }
    public void setOverlookingGesturesEnabled(boolean enabled) { overlooking = enabled; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }
    public void setDoubleClickZoomEnabled(boolean enabled) { doubleClickZoom = enabled; }
    public void setTwoTouchClickZoomEnabled(boolean enabled) { twoTouchClickZoom = enabled; }
}
