// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.tencent.tencentmap.mapsdk.maps.model;

/** A marker on the map, drawn as its options say; it carries the tag it is given. */
public final class Marker {
    private final OverlayOwner owner;
    private MarkerOptions options;
    private Object tag;

    public Marker(OverlayOwner owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
    }

    public float getRotation() {
        return options.getRotation();
    }

    public void setRotation(float rotation) {
        options.rotation(rotation);
    }

    public float getAlpha() {
        return options.getAlpha();
    }

    public void setAlpha(float alpha) {
        options.alpha(alpha);
    }

    public void setAnchor(float u, float v) {
        options.anchor(u, v);
    }

    public void setInfoWindowOffset(int x, int y) {
        options.infoWindowOffset(x, y);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        owner.setInfoWindowMarker(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) owner.setInfoWindowMarker(null);
    }

    public boolean isInfoWindowShown() {
        return owner.getInfoWindowMarker() == this;
    }

    public void remove() {
        hideInfoWindow();
        owner.removeOverlay(this);
    }
}
