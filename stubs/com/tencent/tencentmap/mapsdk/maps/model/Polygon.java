// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

/** An area on the map. */
public final class Polygon {
    private final OverlayOwner owner;
    private final PolygonOptions options;

    public Polygon(OverlayOwner owner, PolygonOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public PolygonOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.removeOverlay(this);
    }
}
