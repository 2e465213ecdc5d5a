// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

/** A circle on the map. */
public final class Circle {
    private final OverlayOwner owner;
    private final CircleOptions options;

    public Circle(OverlayOwner owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void remove() {
        owner.removeOverlay(this);
    }
}
