// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps;

/** The map's controls and gestures. */
public final class UiSettings {
    private boolean rotateGestures;
    private boolean scrollGestures;
    private boolean zoomGestures;
    private boolean tiltGestures;
    /**
     * Starts false, while the Maps SDK has the compass on by default.
     */
    private boolean compass;

    UiSettings(GoogleMapOptions options) {
        rotateGestures = options.rotateGestures;
        scrollGestures = options.scrollGestures;
        zoomGestures = options.zoomGestures;
        tiltGestures = options.tiltGestures;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

}
