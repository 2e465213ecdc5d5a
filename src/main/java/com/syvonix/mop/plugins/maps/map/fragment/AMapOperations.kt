/*
 * Carries out the map API calls against an AMap-backed fragment. Each method reads or changes the
 * live map held by mapFragment.map and reports through the callback, with JSON built by the
 * BaseMapApi helpers. Calls that move the camera to points or a location are queued with
 * mapFragment.runAfterUpdate, so they run after the fragment's pending update. setCenterOffset
 * changes the center pixel at once and refreshes the camera one second later.
 */
package com.syvonix.mop.plugins.maps.map.fragment

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLngBounds
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.map.BaseMapApi
import com.syvonix.mop.plugins.maps.map.model.LatLng
import kotlin.math.max
import kotlin.math.min

class AMapOperations(
        private val activity: FragmentActivity,
        mapId: String,
        private val mapFragment: AMapFragment,
        private val apiName: String?,
        callback: ICallback?
) : BaseMapApi() {

    override fun getActivity(): FragmentActivity = activity

    override fun getMapFragment(): AMapFragment = mapFragment

    override fun getApiName(): String? = apiName

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        // Style sizes are converted from dip to pixels. A missing style gives 0, so the center
        // point becomes (0, 0).
        val width = activity.dip(mapFragment.mapParams.style?.width ?: 0f)
        val height = activity.dip(mapFragment.mapParams.style?.height ?: 0f)
        // offset must hold at least two entries, x then y, as fractions of the map size.
        val xOffset = offset[0]
        val yOffset = offset[1]
        // Each fraction is clamped into [0.25, 0.75]. For example, 0.9 becomes 0.75, 0.1 becomes
        // 0.25 and 0.5 stays, so on a 400 px wide map x = 0.5 gives 200.
        val xNormal = min(0.75, max(0.25, xOffset)) // (0.25 , 0.75)
        val yNormal = min(0.75, max(0.25, yOffset)) // (0.25 , 0.75)
        val map = mapFragment.map

        map.setPointToCenter((width * xNormal).toInt(), (height * yNormal).toInt())
        // After 1000 ms the camera is moved to its own target and the fragment is told of the
        // move. The callback has already succeeded by then. If the fragment has no view, this step
        // does not run.
        mapFragment.view?.postDelayed({
            val cameraPosition = map.cameraPosition
            map.moveCamera(CameraUpdateFactory.changeLatLng(cameraPosition.target))
            mapFragment.onCameraMoved(cameraPosition)
        }, 1000)
        callback.onSuccess(null)
    }


    override fun setMyLocationIcon(bitmap: Bitmap) {
        val myLocationStyle = mapFragment.myLocationStyle
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
        val map = mapFragment.map
        // The changed style is assigned back to the map so the new icon takes effect.
        map.myLocationStyle = myLocationStyle
    }

    override fun getRegion(callback: ICallback) {
        val map = mapFragment.map
        val visibleRegion = map.projection.visibleRegion
        val bounds = visibleRegion.latLngBounds
        val southwest = bounds.southwest
        val northeast = bounds.northeast
        callback.onSuccess(boundsToJson(southwest.longitude, southwest.latitude, northeast.longitude, northeast.latitude))
    }

    /**
     * The screen position of point; without one, size is taken as the screen position of the
     * near-right visible corner, i.e. the bottom-right pixel.
     */
    override fun toScreenLocation(callback: ICallback, point: LatLng?) {
        val map = mapFragment.map
        // AMap's LatLng takes latitude first, unlike the JSON helpers, which take longitude first.
        val screenLocation = map.projection.toScreenLocation(
                point?.let { com.amap.api.maps.model.LatLng(it.latitude, it.longitude) } ?: map.projection.visibleRegion.nearRight
        )
        callback.onSuccess(pointToJson(screenLocation))

    }

    override fun includePoints(points: List<LatLng>, padding: Array<Int>?, callback: ICallback?) {
        // An empty list succeeds at once and leaves the camera where it is.
        if (points.isNotEmpty()) {
            mapFragment.runAfterUpdate {
                val builder = LatLngBounds.Builder()
                points.forEach {
                    if (it != null) {
                        builder.include(com.amap.api.maps.model.LatLng(it.latitude, it.longitude))
                    }
                }
                val latLngBounds = builder.build()

                // Without padding, each side gets 20 dip.
                val paddingPx = if (padding == null) {
                    val px = activity.dip(20)
                    arrayOf(px, px, px, px)
                } else {
                    padding
                }
                // padding is ordered top, right, bottom, left, while the bounds call takes left,
                // right, top, bottom. For example, [10, 20, 30, 40] gives left 40, right 20, top
                // 10 and bottom 30. Success is reported as soon as the 400 ms animation starts.
                mapFragment.map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(latLngBounds, paddingPx[3], paddingPx[1], paddingPx[0], paddingPx[2]), 400, null)
                callback?.onSuccess(null)
            }

        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = mapFragment.map
        // With both coordinates null the camera goes to the fragment's last known location, and
        // the call fails if none is known yet.
        if (longitude == null && latitude == null) {
            val lastLocation = mapFragment.lastLocation
            if (lastLocation == null) {
                callback.onFail(
                        apiFail(
                                apiName!!,
                                if (map.isMyLocationEnabled) "failed to get user location" else "not show user location"
                        )
                )
            } else {
                mapFragment.runAfterUpdate {
                    map.animateCamera(
                            CameraUpdateFactory.changeLatLng(com.amap.api.maps.model.LatLng(latitude
                                    ?: lastLocation.latitude, longitude ?: lastLocation.longitude)),
                            400,
                            null
                    )
                    callback.onSuccess(null)
                }
            }
        } else {
            // If only one coordinate is given, the other becomes 0.0. For example, longitude 120
            // with no latitude moves the camera to latitude 0.0, longitude 120.
            mapFragment.runAfterUpdate {
                map.animateCamera(CameraUpdateFactory.changeLatLng(
                        com.amap.api.maps.model.LatLng(latitude ?: 0.0,
                                longitude ?: 0.0)), 400, null)
                callback.onSuccess(null)
            }
        }
    }

    override fun getCenter(coordinateType: String?, callback: ICallback) {
        val map = mapFragment.map
        val latLng = map.cameraPosition.target
        callback.onSuccess(latLngToJson(latLng.longitude, latLng.latitude))
    }

    override fun getSkew(callback: ICallback) {
        val map = mapFragment.map
        callback.onSuccess(skewToJson(map.cameraPosition.tilt))
    }

    /**
     * x and y are screen pixels, and the interface defaults them to the top-left corner (0, 0).
     */
    override fun fromScreenLocation(callback: ICallback, x: Int, y: Int) {
        val map = mapFragment.map
        val latLng = map.projection.fromScreenLocation(Point(x, y))
        callback.onSuccess(latLngToJson(latLng.longitude, latLng.latitude))
    }

    override fun getZoom(callback: ICallback) {
        val map = mapFragment.map
        callback.onSuccess(scaleToJson(map.cameraPosition.zoom))
    }

}
