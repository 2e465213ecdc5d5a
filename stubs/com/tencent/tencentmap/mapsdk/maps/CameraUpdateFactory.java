// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

/** The camera changes. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((map, camera) -> position);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((map, camera) -> new CameraPosition(target, zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((map, camera) -> new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((map, camera) -> new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing));
    }

    /** The camera turned to rotate (degrees clockwise) and tilted to skew. */
    public static CameraUpdate rotateTo(float rotate, float skew) {
        return new CameraUpdate((map, camera) -> new CameraPosition(camera.target, camera.zoom, skew, rotate));
    }

    /** The camera (north up, not tilted) that shows bounds whole with padding px on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBoundsRect(bounds, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBoundsRect(LatLngBounds bounds, int left, int right, int top, int bottom) {
        return new CameraUpdate((map, camera) -> map.fit(bounds, left, right, top, bottom));
    }
}
