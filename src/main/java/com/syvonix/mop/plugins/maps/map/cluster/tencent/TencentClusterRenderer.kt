/*
 * Adapts the shared cluster renderer to the Tencent map SDK by converting between the plugin's
 * LatLng and untyped values on one side and Tencent types on the other. getProjection supplies the
 * map projection, getVisibleBounds turns it into the on-screen LatLngBounds, and isInBounds casts
 * that value back, so these three must keep returning and expecting the same Tencent types. Marker
 * options are created, positioned and given icons here. Cluster markers get the highest z-index
 * after the base configuration has run.
 */
package com.syvonix.mop.plugins.maps.map.cluster.tencent

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.Projection
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

class TencentClusterRenderer(
    context: Context,
    private val map: TencentMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : BaseClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    override fun getVisibleBounds(projection: Any): Any {
        // The cast throws if a projection from another map SDK is passed in, and any exception
        // during the read leads to the fallback.
        return try {
            (projection as Projection).visibleRegion.latLngBounds
        } catch (e: Exception) {
            e.printStackTrace()
            // Fall back to bounds around (0, 0) when the visible region can't be read
            LatLngBounds.Builder().include(TencentLatLng(0.0, 0.0)).build()
        }
    }

    override fun getProjection(): Any {
        return map.projection
    }


    override fun getZoomLevel(): Float {
        // The camera position can be null, for example before the map has one, and the zoom level
        // is then reported as 0.
        return map.cameraPosition?.zoom ?: 0f
    }

    override fun configureMarkerOptions(
        cluster: Cluster<MyClusterItem>,
        markerOptions: MarkerOptions
    ) {
        // The base configuration runs first, so the z-index set next overrides any it chose and
        // cluster markers draw above markers with a lower z-index.
        super.configureMarkerOptions(cluster, markerOptions)
        markerOptions
            .zIndex(Float.MAX_VALUE)
    }

    override fun isInBounds(visibleBounds: Any, point: LatLng): Boolean {
        // Works only with bounds produced by getVisibleBounds; any other type makes the cast
        // throw. With the single-point fallback bounds, only (0, 0) can fall inside.
        return (visibleBounds as LatLngBounds).contains(TencentLatLng(point.latitude, point.longitude))
    }

    override fun toBitmapDescriptor(bitmap: Bitmap): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun setMarkerIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    override fun getMarkerPosition(marker: Marker): LatLng {
        // Copies latitude and longitude field by field into the plugin's own LatLng, so callers
        // never handle Tencent types.
        val position = marker.position
        return LatLng(position.latitude, position.longitude)
    }

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.position = TencentLatLng(position.latitude, position.longitude)
    }

    override fun createMarkerOptions(position: LatLng): MarkerOptions {
        return MarkerOptions(TencentLatLng(position.latitude, position.longitude))
    }
}
