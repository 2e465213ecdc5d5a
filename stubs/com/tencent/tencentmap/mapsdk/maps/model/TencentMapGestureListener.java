// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

/** Told of the touches on the map: a finger down, up, and a tap, at view coordinates. */
public interface TencentMapGestureListener {
    boolean onDoubleTap(float x, float y);

    boolean onSingleTap(float x, float y);

    boolean onFling(float velocityX, float velocityY);

    boolean onScroll(float distanceX, float distanceY);

    boolean onLongPress(float x, float y);

    boolean onDown(float x, float y);

    boolean onUp(float x, float y);

    void onMapStable();
}
