/*
 * Answers map queries and camera commands for a Baidu map by reading or animating the BaiduMap
 * held by a BaiduMapFragment, and reports results through an ICallback with the JSON helpers
 * inherited from BaseMapApi. Values are converted at this boundary: the public scale is the native
 * zoom minus one and the public skew is the native overlook negated, which undoes the conversions
 * the fragment applies when it sets the camera. Camera moves run inside the fragment's
 * runAfterUpdate and animate over 400 ms, and their callbacks fire as soon as the animation has
 * been requested.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.graphics.Bitmap
import android.graphics.Point
import androidx.fragment.app.FragmentActivity
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.BaseMapApi
import com.syvonix.mop.plugins.maps.util.dimen.dip

class BaiduMapApi(
    private val activity: FragmentActivity,
    mapId: String,
    private val mapFragment: BaiduMapFragment,
    private val apiName: String?, callback: ICallback?
) : BaseMapApi() {

    override fun getActivity(): FragmentActivity {
        return activity
    }

    override fun getApiName(): String? {
        return apiName
    }

    override fun getMapFragment(): BaiduMapFragment {
        return mapFragment
    }

    override fun toScreenLocation(callback: ICallback, point: com.syvonix.mop.plugins.maps.map.model.LatLng?) {
        val baiduMap = mapFragment.baiduMap
        val winRound = baiduMap.mapStatus.winRound
        // The screen position of point; without one, the window's right and bottom edges are used
        // as the width and height, which assumes the window starts at the origin.
        val point = point?.let { baiduMap.projection.toScreenLocation(LatLng(it.latitude, it.longitude)) }
            ?: Point(winRound.right, winRound.bottom)

        callback.onSuccess(pointToJson(point))
    }

    /**
     * Reports the visible region as the southwest and northeast corners of the current map status,
     * with longitude before latitude for each corner.
     */
    override fun getRegion(callback: ICallback) {
        val baiduMap = mapFragment.baiduMap
        val bounds = baiduMap.mapStatus.bound
        val southwest = bounds.southwest
        val northeast = bounds.northeast

        callback.onSuccess(
            boundsToJson(
                southwest.longitude,
                southwest.latitude,
                northeast.longitude,
                northeast.latitude
            )
        )
    }

    /**
     * The fragment turns public scale 16 into native zoom 17, so a native zoom of 17 is reported
     * back here as 16.
     */
    override fun getZoom(callback: ICallback) {
        val baiduMap = mapFragment.baiduMap
        // 返回的缩放级别减一
        val scale = baiduMap.mapStatus.zoom - 1

        callback.onSuccess(scaleToJson(scale))
    }

    /**
     * Converts a pixel position to coordinates through the map projection, which is the reverse of
     * toScreenLocation.
     */
    override fun fromScreenLocation(callback: ICallback, x: Int, y: Int) {
        val baiduMap = mapFragment.baiduMap
        val point = Point(x, y)
        val latLng = baiduMap.projection.fromScreenLocation(point)

        callback.onSuccess(latLngToJson(latLng.longitude, latLng.latitude))
    }

    /**
     * Public skew is the overlook angle negated: onCreateView stores skew 30 as overlook -30, and
     * an overlook of -30 is reported here as 30.
     */
    override fun getSkew(callback: ICallback) {
        val baiduMap = mapFragment.baiduMap
        val skew = -baiduMap.mapStatus.overlook

        callback.onSuccess(skewToJson(skew))
    }

    /**
     * Reports the current map target, which is the centre of the camera.
     */
    override fun getCenter(key: String?, callback: ICallback) {
        val baiduMap = mapFragment.baiduMap
        val target = baiduMap.mapStatus.target

        callback.onSuccess(latLngToJson(target.longitude, target.latitude))
    }


    // 调整视野, 使所有点都可见
    override fun includePoints(
        points: List<com.syvonix.mop.plugins.maps.map.model.LatLng>,
        padding: Array<Int>?,
        callback: ICallback?
    ) {
        // With no points, the callback succeeds at once and the camera does not move.
        if (points.isNotEmpty()) {
            mapFragment.runAfterUpdate {
                val boundsBuilder = LatLngBounds.Builder()
                for (l in points) {
                    boundsBuilder.include(LatLng(l.latitude, l.longitude))
                }
                val bounds = boundsBuilder.build()

                // Without padding, every side gets 20 dp. A given array must hold at least four
                // entries and is read in top, right, bottom, left order, because index 3 fills the
                // left slot of newLatLngBounds and index 0 fills the top slot.
                val paddingReal =
                    padding ?: activity.dip(20).let { p -> Array(4) { p } }
                val baiduMap = mapFragment.baiduMap

                baiduMap.animateMapStatus(
                    MapStatusUpdateFactory.newLatLngBounds(
                        bounds,
                        paddingReal[3],
                        paddingReal[0],
                        paddingReal[1],
                        paddingReal[2]
                    ),
                    400
                )

                // Success is reported once the animation has been requested, not when it finishes.
                callback?.onSuccess(null)
            }
        } else {
            callback?.onSuccess(null)
        }
    }

    // 未传经纬度时移动到用户当前位置
    override fun moveToLocation(longitude: Double?, latitude: Double?, callback: ICallback) {
        val baiduMap = mapFragment.baiduMap

        // The last fix is used only when both coordinates are missing; a single missing coordinate
        // goes to the branch below.
        if (longitude == null && latitude == null) {
            val lastLocation = mapFragment.lastLocation

            if (lastLocation == null) {
                // With no fix yet, the error message tells apart a location layer that is on but
                // has no fix from a layer that is off.
                val errMsg = if (baiduMap.isMyLocationEnabled) {
                    "failed to get user location"
                } else {
                    "not show user location"
                }
                callback.onFail(apiFail(apiName!!, errMsg))
            } else {
                mapFragment.runAfterUpdate {
                    baiduMap.animateMapStatus(
                        MapStatusUpdateFactory.newLatLng(
                            LatLng(
                                lastLocation.latitude,
                                lastLocation.longitude
                            )
                        ),
                        400
                    )
                    callback.onSuccess(null)
                }
            }
        } else {
            mapFragment.runAfterUpdate {
                baiduMap.animateMapStatus(
                    MapStatusUpdateFactory.newLatLng(
                        LatLng(
                            latitude ?: 0.0,
                            longitude ?: 0.0
                        )
                    ),
                    400
                )
                callback.onSuccess(null)
            }
        }
    }

    //百度地图无法改变视图中心点偏移量
    override fun setCenterOffset(offset: Array<Double>, callback: ICallback) {
        callback.onFail(apiFail(apiName!!, "unsupported"))
    }

    // 临时开启定位图层以刷新定位图标
    override fun setMyLocationIcon(bitmap: Bitmap) {
        val baiduMap = mapFragment.baiduMap
        // The original layer state is saved so that it can be restored after the icon is swapped.
        val enabled = baiduMap.isMyLocationEnabled
        if (!enabled) {
            baiduMap.isMyLocationEnabled = true
        }
        // Clearing the style first makes the following call a real change. setMyLocationStyle also
        // recycles bitmap, so the caller must not use it afterwards.
        mapFragment.setMyLocationStyle(null)
        mapFragment.setMyLocationStyle(bitmap)
        if (!enabled) {
            baiduMap.isMyLocationEnabled = false
        }
    }

}
