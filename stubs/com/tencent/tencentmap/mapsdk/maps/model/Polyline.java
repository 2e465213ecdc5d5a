// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

/** A line on the map. */
public final class Polyline {
    private final OverlayOwner owner;
    private PolylineOptions options;

    public Polyline(OverlayOwner owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void setPolylineOptions(PolylineOptions options) {
        this.options = options;
    }

    public void remove() {
        owner.removeOverlay(this);
    }
}
