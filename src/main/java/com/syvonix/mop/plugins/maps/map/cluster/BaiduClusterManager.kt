/*
 * Connects the shared clustering to Baidu's map. BaiduClusterManager gives ClusterManager a Baidu
 * marker manager and a renderer, and uses the map status as the signature. BaiduClusterRenderer
 * fills in BaseClusterRenderer's hooks, and here the MapStatus serves as the projection, so
 * getProjection and getVisibleBounds pass a MapStatus between them. Both zoom readings subtract
 * one, so clusters and their drawing agree on one scale.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import android.content.Context
import android.graphics.Bitmap
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.tencent.BaseClusterRenderer
import com.syvonix.mop.plugins.maps.map.marker.BaiduMarkerManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.baidu.mapapi.model.LatLng as BaiduLatLng

/**
 * The Baidu fragment's clusters: drawn with its markers, worked out again when the zoom changes.
 * Baidu's levels are the applet's scale plus one, so clusters are made at the scale.
 */
class BaiduClusterManager(fragment: BaiduMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(BaiduMarkerManager(fragment)) {
    /**
     * Read from the fragment when the manager is built, so baiduMap must already exist.
     */
    private val map = fragment.baiduMap

    init {
        // map is set above, so the renderer receives it already set.
        renderer = BaiduClusterRenderer(fragment.requireContext(), map, this)
    }

    /**
     * For example, a map status at level 15 gives zoom 14 for clustering.
     */
    override fun getSignatureZoom(signature: Any?): Float = (signature as MapStatus).zoom - 1

    override fun currentSignature(): Any = map.mapStatus
}

/** The shared cluster drawing on Baidu; the region shown travels as Any. */
class BaiduClusterRenderer(
    context: Context,
    private val map: BaiduMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : BaseClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    /**
     * Takes the MapStatus from getProjection and returns its bound, the LatLngBounds that
     * isInBounds casts.
     */
    override fun getVisibleBounds(projection: Any): Any = (projection as MapStatus).bound

    override fun getProjection(): Any = map.mapStatus

    /**
     * Subtracts one like getSignatureZoom, so the renderer and the manager read the same scale.
     */
    override fun getZoomLevel(): Float = map.mapStatus.zoom - 1

    override fun isInBounds(visibleBounds: Any, point: LatLng) =
        (visibleBounds as LatLngBounds).contains(BaiduLatLng(point.latitude, point.longitude))

    override fun toBitmapDescriptor(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

    override fun setMarkerIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    /**
     * Converts Baidu's position to the plug-in's LatLng, the inverse of setMarkerPosition.
     */
    override fun getMarkerPosition(marker: Marker) = LatLng(marker.position.latitude, marker.position.longitude)

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.position = BaiduLatLng(position.latitude, position.longitude)
    }

    /**
     * New cluster and item markers start from options placed at the given point.
     */
    override fun createMarkerOptions(position: LatLng): MarkerOptions = MarkerOptions().position(BaiduLatLng(position.latitude, position.longitude))
}
