// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.io.Serializable;

/** The first camera and the gestures of a map. */
public final class GoogleMapOptions implements Serializable {
    CameraPosition camera;
    boolean tiltGestures = true;
    boolean zoomGestures = true;
    boolean zoomControls = true;
    boolean scrollGestures = true;
    boolean rotateGestures = true;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        return this;
    }
}
