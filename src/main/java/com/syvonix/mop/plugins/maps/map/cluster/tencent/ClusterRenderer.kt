package com.syvonix.mop.plugins.maps.map.cluster.tencent

import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterItem
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager

/** Draws a cluster manager's clusters on a map, with the map SDK's markers M. */
interface ClusterRenderer<T : ClusterItem, M> {
    /**
     * Draws the given clusters as the map's markers. The listeners set below are how the rest of
     * the plugin hears what was drawn and what was tapped.
     */
    fun render(clusters: Set<Cluster<T>>)

    /** Takes every drawn marker off the map. */
    fun clear()

    /** Told of a tap on the marker of a single item. */
    fun setOnClusterItemClickListener(listener: ClusterManager.OnClusterItemClickListener<M>)

    /** Told of each item drawn as its own marker. */
    fun setItemListener(listener: ClusterManager.ItemListener<T>)

    /** Told of each cluster made, with its index among the clusters of the render. */
    fun setClusterIndexListener(listener: ClusterManager.ClusterIndexListener<T>)

    /** Told of a tap on a cluster's marker. */
    fun setOnClusterClickListener(listener: ClusterManager.OnClusterClickListener<M, T>)

    /** Told of each cluster marker drawn. */
    fun setClusterConsumer(consumer: ClusterManager.ClusterConsumer<M, T>)
}
