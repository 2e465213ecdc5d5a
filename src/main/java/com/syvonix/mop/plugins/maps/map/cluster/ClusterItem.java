/*
 * The contract for one clusterable point: its map position plus its Marker model.
 */
package com.syvonix.mop.plugins.maps.map.cluster;

import com.syvonix.mop.plugins.maps.map.model.LatLng;
import com.syvonix.mop.plugins.maps.map.model.Marker;

public interface ClusterItem {
    /**
     * The position of this marker.
     */
    LatLng getPosition();

    Marker getModel();
}
