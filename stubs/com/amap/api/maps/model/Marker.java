// Stand-in for the AMap 3D map SDK (com.amap.api.maps), which cannot run here: it keeps what the map is given
// and works out what is read back, with no renderer. See the README's Stand-ins section.
package com.amap.api.maps.model;

import java.util.ArrayList;

/** A marker on the map, drawn as its options say; it carries the object it is given. */
public final class Marker {
    private final OverlayOwner owner;
    private MarkerOptions options;
    private Object object;

    public Marker(OverlayOwner owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void setMarkerOptions(MarkerOptions options) {
        this.options = options;
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        ArrayList<BitmapDescriptor> icons = new ArrayList<>();
        if (options.getIcon() != null) icons.add(options.getIcon());
        return icons;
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

    public float getRotateAngle() {
        return options.getRotateAngle();
    }

    public void setRotateAngle(float angle) {
        options.rotateAngle(angle);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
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
