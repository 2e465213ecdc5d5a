// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera, worked out on the map it is given to. */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(GoogleMap map, CameraPosition camera);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(GoogleMap map, CameraPosition camera) {
        return change.apply(map, camera);
    }
}
