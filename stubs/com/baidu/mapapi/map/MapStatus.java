// Stand-in for the Baidu map SDK (com.baidu.mapapi), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * A camera: target, zoom (Baidu's levels, 4..21: level z shows the world 256 * 2^(z-1) px wide),
 * rotate (degrees anticlockwise), overlook (0..-45). A status the map hands out also has the view's
 * window (winRound, px) and the region it shows (bound).
 */
public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float overlook;
    public final WinRound winRound;
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, float rotate, float overlook, WinRound winRound, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
        this.winRound = winRound;
        this.bound = bound;
    }

    /** A rectangle of the view, px. */
    public static final class WinRound {
        public int left, top, right, bottom;
    }

    public static final class Builder {
        private LatLng target;
        private Float zoom, rotate, overlook;

        public Builder() {
        }

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(float zoom) { this.zoom = zoom; return this; }
        public Builder rotate(float rotate) { this.rotate = rotate; return this; }
        public Builder overlook(float overlook) { this.overlook = overlook; return this; }

        public MapStatus build() {
            return new MapStatus(target, zoom == null ? Float.NaN : zoom, rotate == null ? Float.NaN : rotate,
                    overlook == null ? Float.NaN : overlook, null, null);
        }
    }

    /** This status, with what it was not given taken from base. */
    MapStatus over(MapStatus base) {
        return new MapStatus(target != null ? target : base.target, Float.isNaN(zoom) ? base.zoom : zoom,
                Float.isNaN(rotate) ? base.rotate : rotate, Float.isNaN(overlook) ? base.overlook : overlook, null, null);
    }
}
