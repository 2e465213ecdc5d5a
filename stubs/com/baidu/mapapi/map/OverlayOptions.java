// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

/** What an overlay is made from. */
public abstract class OverlayOptions {
    abstract Overlay newOverlay(BaiduMap map);
}
