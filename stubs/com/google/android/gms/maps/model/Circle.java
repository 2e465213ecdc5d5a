// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps.model;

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
