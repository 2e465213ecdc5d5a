package com.syvonix.mop.plugins.maps.map.cluster;

import com.syvonix.mop.plugins.maps.map.model.LatLng;

import java.util.Collection;

/**
 * A cluster of markers.
 */
public interface Cluster<T extends ClusterItem> {
    /**
     * The position of this cluster.
     */
    LatLng getPosition();

    /**
     * The number of markers in this cluster.
     */
    int getCount();

    /**
     * The markers contained within this cluster.
     */
    Collection<T> getItems();
}
