/*
 * Connects the shared clustering to AMap. AMapClusterManager gives ClusterManager an AMap marker
 * manager and a renderer, and supplies the camera position as the signature whose zoom
 * ClusterManager reads. AMapClusterRenderer fills in BaseClusterRenderer's hooks: it casts the Any
 * values back to AMap types and converts the plug-in's LatLng to AMap's and back.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import android.content.Context
import android.graphics.Bitmap
import com.amap.api.maps.AMap
import com.amap.api.maps.Projection
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.cluster.tencent.BaseClusterRenderer
import com.syvonix.mop.plugins.maps.map.fragment.AMapFragment
import com.syvonix.mop.plugins.maps.map.marker.AMapMarkerManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.amap.api.maps.model.LatLng as AMapLatLng

/**
 * The AMap fragment's clusters: drawn with its markers, worked out again when the camera's zoom
 * changes.
 */
class AMapClusterManager(fragment: AMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(AMapMarkerManager(fragment)) {
    /**
     * Read from the fragment when the manager is built, so the fragment's map must already exist.
     */
    private val map = fragment.map

    init {
        // map is declared above this block, so it is already set when the renderer receives it.
        renderer = AMapClusterRenderer(fragment.requireContext(), map, this)
    }

    /**
     * The signature is whatever currentSignature returned, a CameraPosition; any other object
     * fails the cast.
     */
    override fun getSignatureZoom(signature: Any?): Float = (signature as CameraPosition).zoom

    override fun currentSignature(): Any = map.cameraPosition
}

/** The shared cluster drawing on AMap; projection and bounds travel as Any. */
class AMapClusterRenderer(
    context: Context,
    private val map: AMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : BaseClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    /**
     * Expects the Projection from getProjection; the bounds it returns are what isInBounds casts.
     */
    override fun getVisibleBounds(projection: Any): Any = (projection as Projection).visibleRegion.latLngBounds

    override fun getProjection(): Any = map.projection

    override fun getZoomLevel(): Float = map.cameraPosition.zoom

    override fun isInBounds(visibleBounds: Any, point: LatLng) =
        (visibleBounds as LatLngBounds).contains(AMapLatLng(point.latitude, point.longitude))

    override fun toBitmapDescriptor(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

    override fun setMarkerIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    /**
     * Converts AMap's position to the plug-in's LatLng, the inverse of setMarkerPosition.
     */
    override fun getMarkerPosition(marker: Marker) = LatLng(marker.position.latitude, marker.position.longitude)

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.position = AMapLatLng(position.latitude, position.longitude)
    }

    /**
     * New cluster and item markers start from options placed at the given point.
     */
    override fun createMarkerOptions(position: LatLng): MarkerOptions = MarkerOptions().position(AMapLatLng(position.latitude, position.longitude))
}
