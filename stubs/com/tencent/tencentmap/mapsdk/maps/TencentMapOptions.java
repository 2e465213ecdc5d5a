// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;

import java.io.Serializable;

/** The first camera and the gestures of a map. */
public final class TencentMapOptions implements Serializable {
    CameraPosition camera;
    boolean tiltGestures = true;
    boolean zoomGestures = true;
    boolean scrollGestures = true;
    boolean rotateGestures = true;

    public TencentMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public TencentMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }

    public TencentMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
        return this;
    }

    public TencentMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        return this;
    }

    public TencentMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        return this;
    }
}
