/*
 * Connects the shared clustering to Tencent's map: the manager uses the camera position as its
 * signature and draws through TencentClusterRenderer with a Tencent marker manager.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.tencent.TencentClusterRenderer
import com.syvonix.mop.plugins.maps.map.control.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.marker.TencentMarkerManager
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

/**
 * The Tencent fragment's clusters: drawn with its markers by TencentClusterRenderer, worked out
 * again when the camera's zoom changes.
 */
internal class TencentClusterManager(fragment: TencentMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(TencentMarkerManager(fragment)) {
    private val map = fragment.map

    init {
        // map is declared above this block, so it is already set when the renderer receives it.
        renderer = TencentClusterRenderer(fragment.requireContext(), map, this)
    }

    override fun getSignatureZoom(signature: Any?): Float = (signature as CameraPosition).zoom

    override fun currentSignature(): Any = map.cameraPosition
}
