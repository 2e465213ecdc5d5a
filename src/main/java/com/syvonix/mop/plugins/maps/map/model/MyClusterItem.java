/*
 * Pairs a fixed map position with the marker model it stands for, and exposes both through the
 * ClusterItem interface for clustering code. Neither value changes after construction.
 */
package com.syvonix.mop.plugins.maps.map.model;

import com.syvonix.mop.plugins.maps.map.cluster.ClusterItem;

public class MyClusterItem implements ClusterItem {
    private final LatLng mPosition;
    private final Marker mModel;

    public MyClusterItem(LatLng position, Marker model) {
        this.mPosition = position;
        this.mModel = model;
    }

    @Override
    public Marker getModel() {
        return this.mModel;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
