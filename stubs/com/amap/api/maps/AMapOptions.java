// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

import java.io.Serializable;

/** The first camera and the gestures of a map. */
public final class AMapOptions implements Serializable {
    CameraPosition camera;
    boolean tiltGestures = true;
    boolean zoomGestures = true;
    boolean zoomControls = true;
    boolean scrollGestures = true;
    boolean rotateGestures = true;

    public AMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public AMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }

    public AMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
        return this;
    }

    public AMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
        return this;
    }

    public AMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        return this;
    }

    public AMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        return this;
    }
}
