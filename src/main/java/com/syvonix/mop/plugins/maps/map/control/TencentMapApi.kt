/*
 * Answers the page's map-context calls against the Tencent map held by the fragment passed in.
 * Each read takes the map from getMapFragment() at call time, converts between the plugin's LatLng
 * and the SDK's TencentLatLng, and hands a JSON result to the callback. Camera moves in
 * includePoints and moveToLocation are handed to the fragment's runAfterUpdate and animated over
 * 400 ms. The my-location icon is changed on the fragment's single shared MyLocationStyle, so it
 * is the same style object the fragment applies when the location layer is turned on.
 */
package com.syvonix.mop.plugins.maps.map.control

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.BaseMapApi
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory

internal class TencentMapApi(private val activity: FragmentActivity,
                             mapId: String,
                             private val mapFragment: TencentMapFragment,
                             private val apiName: String?,
                             callback: ICallback?) : BaseMapApi() {

    override fun getApiName() = apiName

    override fun toScreenLocation(callback: ICallback, point: LatLng?) {
        val map = getMapFragment().map
        val projection = map.projection
        // The screen point of point, else of the near-right corner of the visible region (the width and
        // height of the map view).
        val screenPoint = projection.toScreenLocation(point?.let { TencentLatLng(it.latitude, it.longitude) } ?: map.projection.visibleRegion.nearRight)
        callback.onSuccess(pointToJson(screenPoint))
    }

    override fun getRegion(callback: ICallback) {
        val map = getMapFragment().map
        val projection = map.projection
        val bounds = projection.visibleRegion.latLngBounds
        val southwest = bounds.southwest
        val northeast = bounds.northeast
        // The JSON helper takes longitude before latitude for each corner: south-west first, then
        // north-east.
        callback.onSuccess(boundsToJson(southwest.longitude, southwest.latitude, northeast.longitude, northeast.latitude))
    }

    override fun getZoom(callback: ICallback) {
        val map = getMapFragment().map
        // The camera zoom level is what the page receives as its scale.
        callback.onSuccess(scaleToJson(map.cameraPosition.zoom))
    }

    override fun fromScreenLocation(callback: ICallback, x: Int, y: Int) {
        val map = getMapFragment().map
        // Screen pixel (x, y), by default (0, 0), the top-left pixel of the map view.
        val latLng = map.projection.fromScreenLocation(Point(x, y))
        // latLngToJson takes longitude first, the reverse of the TencentLatLng constructor's
        // order.
        callback.onSuccess(latLngToJson(latLng.longitude, latLng.latitude))
    }

    override fun getSkew(callback: ICallback) {
        val map = getMapFragment().map
        // The camera tilt is what the page receives as its skew.
        callback.onSuccess(skewToJson(map.cameraPosition.tilt))
    }

    override fun getActivity(): FragmentActivity = activity

    override fun getMapFragment(): TencentMapFragment = mapFragment

    override fun getCenter(name: String?, callback: ICallback) {
        val map = getMapFragment().map
        val center = map.cameraPosition.target
        callback.onSuccess(latLngToJson(center.longitude, center.latitude))
    }

    override fun includePoints(points: List<LatLng>, padding: Array<Int>?, callback: ICallback?) {
        // With no points, the callback succeeds at once and the camera is left where it is.
        if (!points.isNullOrEmpty()) {
            getMapFragment().runAfterUpdate {
                val boundsBuilder = com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds.Builder()
                for (item in points) {
                    item ?: continue
                    boundsBuilder.include(TencentLatLng(item.latitude, item.longitude))
                }

                val bounds = boundsBuilder.build()

                // With no padding given, all four sides get dip(20); a given array is used as is.
                val paddingPx = padding ?: run {
                    val px = getActivity().dip(20)
                    arrayOf(px, px, px, px)
                }

                // Entries are passed in index order 3, 1, 0, 2; for example, padding [10, 20, 30,
                // 40] passes 40, 20, 10, 30.
                getMapFragment().map.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, paddingPx[3], paddingPx[1], paddingPx[0], paddingPx[2]), 400, null)

                // Success is reported once the animation is started: no completion callback is
                // passed, so it does not wait for the 400 ms to end.
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val map = getMapFragment().map
        // Only when both coordinates are missing does the camera go to the user's location, which
        // the fragment keeps from its my-location listener.
        if (longitude == null && latitude == null) {
            val location = getMapFragment().getUserLocation()
            if (location == null) {
                // The message tells the page whether the location layer is on but has no fix yet,
                // or is off.
                val errMsg = if (map.isMyLocationEnabled) "failed to get user location" else "not show user location"
                callback.onFail(apiFail(getApiName()!!, errMsg))
            } else {
                getMapFragment().runAfterUpdate {
                    map.animateCamera(CameraUpdateFactory.newLatLng(TencentLatLng(location.latitude, location.longitude)), 400, null)
                    callback.onSuccess(null)
                }
            }
        } else {
            getMapFragment().runAfterUpdate {
                // One missing coordinate becomes 0.0; for example, longitude 116.4 with no
                // latitude moves to latitude 0.0, longitude 116.4.
                map.animateCamera(CameraUpdateFactory.newLatLng(TencentLatLng(latitude ?: 0.0, longitude ?: 0.0)), 400, null)
                callback.onSuccess(null)
            }
        }
    }

    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        // The base class is called first, and then the SDK is given the same offset.
        super.setCenterOffset(offset, callback)
        val map = getMapFragment().map
        // offset must hold at least two entries; entry 0 is the x proportion and entry 1 is the y
        // proportion, both narrowed to Float.
        map.setCameraCenterProportion(offset[0].toFloat(), offset[1].toFloat())
        callback.onSuccess(null)
    }

    override fun setMyLocationIcon(bitmap: Bitmap) {
        val locationStyle = getMapFragment().getLocationStyle()
        val normal = BitmapDescriptorFactory.fromBitmap(bitmap)
        // The icon is set on the fragment's shared style and the style is re-applied, so the icon
        // stays when setMyLocationEnabled(true) later applies that same style.
        locationStyle.icon(normal)
        val map = getMapFragment().map
        map.setMyLocationStyle(locationStyle)
    }
}
