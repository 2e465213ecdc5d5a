// Stand-in for the Google Maps SDK for Android (com.google.android.gms.maps), without Play Services, which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.google.android.gms.maps.model;

/** The stand-in's link from a marker or overlay to the map that holds it. */
public interface OverlayOwner {
    void removeOverlay(Object overlay);

    /** Shows marker's info window (the map shows one at a time); null hides the one shown. */
    void setInfoWindowMarker(Marker marker);

    Marker getInfoWindowMarker();
}
