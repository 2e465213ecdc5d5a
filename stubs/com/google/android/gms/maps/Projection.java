// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Between the map's view (px) and the map, for the camera and the view's size at the time of the call. */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        return map.toLatLng(point.x, point.y);
    }

    public Point toScreenLocation(LatLng latLng) {
        double[] point = map.toScreen(latLng);
        return new Point((int) Math.round(point[0]), (int) Math.round(point[1]));
    }

    public VisibleRegion getVisibleRegion() {
        int w = map.width();
        int h = map.height();
        LatLng nearLeft = map.toLatLng(0, h);
        LatLng nearRight = map.toLatLng(w, h);
        LatLng farLeft = map.toLatLng(0, 0);
        LatLng farRight = map.toLatLng(w, 0);
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
