/*
 * Answers map queries and camera commands for a Google Maps fragment through the BaseMapApi
 * contract. Query methods read the GoogleMap held by mapFragment (projection or camera position),
 * convert the values with the inherited ToJson helpers, and report on the callback at once. Camera
 * moves are queued with mapFragment.runAfterUpdate and then animated over 400 ms. Success is
 * reported as soon as the animation starts, not when it ends. Centre offsets and custom location
 * icons fail with "unsupported", tagged with apiName.
 */
package com.syvonix.mop.plugins.maps.map.fragment2

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.map.BaseMapApi
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds

class GoogleMapApi(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapFragment: GoogleMapFragment,
    private val apiName: String?,
    callback: ICallback?
) : BaseMapApi() {

    override fun getActivity() = activity

    override fun getMapFragment() = mapFragment

    override fun getApiName() = apiName

    /**
     * Projects a geographic point to screen pixels, using the nearRight corner of the visible
     * region when no point is given. The Google LatLng takes latitude first, so the plugin's
     * fields are swapped into that order.
     */
    override fun toScreenLocation(callback: ICallback, point: LatLng?) {
        mapFragment.getGoogleMap().apply {
            val screenPoint = projection.toScreenLocation(point?.let { com.google.android.gms.maps.model.LatLng(it.latitude, it.longitude) } ?: projection.visibleRegion.nearRight)
            callback.onSuccess(pointToJson(screenPoint))
        }
    }

    override fun getRegion(callback: ICallback) {
        mapFragment.getGoogleMap().apply {
            // latLngBounds is the bounding box of the visible area. Its corners are reported as
            // longitude and latitude pairs, longitude first.
            val region = projection.visibleRegion.latLngBounds
            val sw = region.southwest
            val ne = region.northeast
            callback.onSuccess(boundsToJson(sw.longitude, sw.latitude, ne.longitude, ne.latitude))
        }
    }

    override fun getZoom(callback: ICallback) {
        // The camera's zoom level is what gets reported as scale.
        val scale = mapFragment.getGoogleMap().cameraPosition.zoom
        callback.onSuccess(scaleToJson(scale))
    }

    override fun fromScreenLocation(callback: ICallback, x: Int, y: Int) {
        mapFragment.getGoogleMap().apply {
            // Screen pixel (x, y), by default (0, 0), the view's top-left corner, turned back into a geographic
            // coordinate.
            val latLng = projection.fromScreenLocation(
                Point(x, y)
            )
            callback.onSuccess(latLngToJson(latLng.longitude, latLng.latitude))
        }
    }

    override fun getSkew(callback: ICallback) {
        // The camera tilt, in degrees, is reported as skew.
        val skew = mapFragment.getGoogleMap().cameraPosition.tilt
        callback.onSuccess(skewToJson(skew))
    }

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        callback.onFail(apiFail(apiName!!, "unsupported"))
    }

    override fun getCenter(coordType: String?, callback: ICallback) {
        mapFragment.getGoogleMap().apply {
            // The camera target is the point at the centre of the view.
            val target = cameraPosition.target
            callback.onSuccess(latLngToJson(target.longitude, target.latitude))
        }
    }

    override fun setLocMarkerIcon(host: Host, iconPath: String, callback: ICallback) {
        callback.onFail(apiFail(apiName!!, "unsupported"))
    }

    override fun setMyLocationIcon(bitmap: Bitmap) {
    }

    override fun includePoints(
        points: List<LatLng>,
        paddings: Array<Int>?,
        callback: ICallback?
    ) {
        // An empty list reports success without moving the camera. The check also means the bounds
        // builder always gets at least one point before build.
        if (points.isNotEmpty()) {
            mapFragment.runAfterUpdate {
                val builder = LatLngBounds.Builder()
                points.forEach {
                    it?.let {
                        builder.include(
                            com.google.android.gms.maps.model.LatLng(
                                it.latitude,
                                it.longitude
                            )
                        )
                    }
                }
                val latLngBounds = builder.build()
                val padding: Array<Int>
                // With no paddings from the caller, the default is 20 dp converted to pixels by
                // dip, repeated for all four sides.
                padding = paddings ?: activity.dip(20).let {
                    arrayOf(it, it, it, it)
                }
                // newLatLngBounds takes one padding for every side, so only padding[0] is applied.
                // For example, paddings [10, 40, 10, 40] pad all sides by 10 px.
                mapFragment.getGoogleMap().animateCamera(
                    CameraUpdateFactory.newLatLngBounds(latLngBounds, padding[0]),
                    400,
                    null
                )
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        mapFragment.getGoogleMap().apply {
            when {
                // When both coordinates are missing, the camera moves to the user's current
                // location.
                longitude == null && latitude == null -> {
                    mapFragment.getMyLocation().apply {
                        if (this == null) {
                            // With no location fix, isMyLocationEnabled picks the failure reason:
                            // the fix failed, or the user location is not shown.
                            val reason = if (isMyLocationEnabled) {
                                "failed to get user location"
                            } else {
                                "not show user location"
                            }
                            callback.onFail(apiFail(apiName!!, reason))
                        } else {
                            mapFragment.runAfterUpdate {
                                animateCamera(
                                    CameraUpdateFactory.newLatLng(
                                        com.google.android.gms.maps.model.LatLng(
                                            this.latitude,
                                            this.longitude
                                        )
                                    ), 400, null
                                )
                                callback.onSuccess(null)
                            }
                        }
                    }
                }
                else -> {
                    // When only one coordinate is given, the missing one becomes 0.0. For example,
                    // longitude 120 with latitude null moves the camera to latitude 0.0, longitude
                    // 120.
                    mapFragment.runAfterUpdate {
                        animateCamera(
                            CameraUpdateFactory.newLatLng(
                                com.google.android.gms.maps.model.LatLng(
                                    latitude ?: 0.0, longitude
                                        ?: 0.0
                                )
                            ), 400, null
                        )
                        callback.onSuccess(null)
                    }

                }
            }
        }
    }
}
