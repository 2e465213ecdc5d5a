// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps;

/** The map's controls and gestures. */
public final class UiSettings {
    private int logoPosition;
    private int logoBottomMargin;
    private boolean rotateGestures;
    private boolean scrollGestures;
    private boolean zoomGestures;
    private boolean tiltGestures;
    private boolean zoomControls;
    private boolean compass;
    private boolean scaleControls;

    UiSettings(AMapOptions options) {
        rotateGestures = options.rotateGestures;
        scrollGestures = options.scrollGestures;
        zoomGestures = options.zoomGestures;
        tiltGestures = options.tiltGestures;
        zoomControls = options.zoomControls;
    }

    public int getLogoPosition() {
        return logoPosition;
    }

    public void setLogoPosition(int position) {
        logoPosition = position;
    }

    public int getLogoBottomMargin() {
        return logoBottomMargin;
    }

    public void setLogoBottomMargin(int margin) {
        logoBottomMargin = margin;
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

    public boolean isScaleControlsEnabled() {
        return scaleControls;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }
}
