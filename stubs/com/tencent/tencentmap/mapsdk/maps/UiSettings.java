// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps;

/** The map's controls and gestures. */
public final class UiSettings {
    private int logoPosition;
    private int[] logoMargins;
    private boolean rotateGestures;
    private boolean scrollGestures;
    private boolean zoomGestures;
    private boolean tiltGestures;
    private boolean compass;
    private boolean scaleControls;

    UiSettings(TencentMapOptions options) {
        rotateGestures = options.rotateGestures;
        scrollGestures = options.scrollGestures;
        zoomGestures = options.zoomGestures;
        tiltGestures = options.tiltGestures;
    }

    public void setLogoPosition(int position) {
        logoPosition = position;
    }

    /** The logo's corner and its margins from the view's edges, in px. */
    public void setLogoPosition(int position, int[] margins) {
        logoPosition = position;
        logoMargins = margins;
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

    public boolean isScaleViewEnabled() {
        return scaleControls;
    }

    public void setScaleViewEnabled(boolean enabled) {
        scaleControls = enabled;
    }
}
