/*
 * Connects the shared clustering to Google's map. GoogleClusterManager gives ClusterManager a
 * Google marker manager and a renderer, and supplies the camera position as the signature whose
 * zoom ClusterManager reads. GoogleClusterRenderer fills in BaseClusterRenderer's hooks:
 * getProjection hands out the map's Projection, getVisibleBounds turns it into LatLngBounds, and
 * isInBounds tests points against those bounds after converting the plug-in's LatLng.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.cluster.tencent.BaseClusterRenderer
import com.syvonix.mop.plugins.maps.map.fragment2.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.marker.GoogleMarkerManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.google.android.gms.maps.model.LatLng as GoogleLatLng

/**
 * The Google fragment's clusters: drawn with its markers, worked out again when the camera's zoom
 * changes.
 */
class GoogleClusterManager(fragment: GoogleMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(GoogleMarkerManager(fragment)) {
    /**
     * Read from the fragment when the manager is built, so the fragment must already hold its
     * GoogleMap.
     */
    private val map = fragment.getGoogleMap()

    init {
        // map is declared above this block, so it is already set when the renderer receives it.
        renderer = GoogleClusterRenderer(fragment.requireContext(), map, this)
    }

    /**
     * The signature is whatever currentSignature returned, a CameraPosition; any other object
     * fails the cast.
     */
    override fun getSignatureZoom(signature: Any?): Float = (signature as CameraPosition).zoom

    override fun currentSignature(): Any = map.cameraPosition
}

/** The shared cluster drawing on Google's map; projection and bounds travel as Any. */
class GoogleClusterRenderer(
    context: Context,
    private val map: GoogleMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : BaseClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    /**
     * Expects the Projection from getProjection; the bounds it returns are what isInBounds casts.
     */
    override fun getVisibleBounds(projection: Any): Any = (projection as Projection).visibleRegion.latLngBounds

    override fun getProjection(): Any = map.projection

    override fun getZoomLevel(): Float = map.cameraPosition.zoom

    override fun isInBounds(visibleBounds: Any, point: LatLng) =
        (visibleBounds as LatLngBounds).contains(GoogleLatLng(point.latitude, point.longitude))

    override fun toBitmapDescriptor(bitmap: Bitmap): BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

    override fun setMarkerIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    /**
     * Converts Google's position to the plug-in's LatLng, the inverse of setMarkerPosition.
     */
    override fun getMarkerPosition(marker: Marker) = LatLng(marker.position.latitude, marker.position.longitude)

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.position = GoogleLatLng(position.latitude, position.longitude)
    }

    /**
     * New cluster and item markers start from options placed at the given point.
     */
    override fun createMarkerOptions(position: LatLng): MarkerOptions = MarkerOptions().position(GoogleLatLng(position.latitude, position.longitude))
}
