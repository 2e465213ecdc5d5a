// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

/** The settings a map view starts with. */
public final class BaiduMapOptions {
    boolean overlooking = true, zoom = true, zoomControls = true, scroll = true, rotate = true, scaleControl = true;
    int mapType = BaiduMap.MAP_TYPE_NORMAL;

    public BaiduMapOptions overlookingGesturesEnabled(boolean enabled) { overlooking = enabled; return this; }
    public BaiduMapOptions zoomGesturesEnabled(boolean enabled) { zoom = enabled; return this; }
    public BaiduMapOptions zoomControlsEnabled(boolean enabled) { zoomControls = enabled; return this; }
    public BaiduMapOptions scrollGesturesEnabled(boolean enabled) { scroll = enabled; return this; }
    public BaiduMapOptions rotateGesturesEnabled(boolean enabled) { rotate = enabled; return this; }
    public BaiduMapOptions scaleControlEnabled(boolean enabled) { scaleControl = enabled; return this; }
    public BaiduMapOptions mapType(int type) { mapType = type; return this; }
}
