// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

/** A change of the camera, worked out against the map when it is applied. */
public abstract class MapStatusUpdate {
    abstract MapStatus apply(BaiduMap map, MapStatus current);
}
