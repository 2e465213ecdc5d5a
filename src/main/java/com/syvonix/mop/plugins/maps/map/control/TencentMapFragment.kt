package com.syvonix.mop.plugins.maps.map.control

import android.graphics.Bitmap
import android.os.Handler
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.Circle
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import com.tencent.tencentmap.mapsdk.maps.model.Polygon
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TencentMarker
import kotlin.jvm.internal.Ref

internal class TencentMapFragment : SupportMapFragment() {

    /**
     * These lists are created lazily on first access, so they cost nothing until used.
     */
    private val markerList: MutableList<Marker> by lazy(EmptyMarkerListFactory)
    private val tmpMarkerList: MutableList<TencentMarker> by lazy(EmptyTencentMarkerListFactory)
    private val polylineList: MutableList<Polyline> by lazy(EmptyPolylineListFactory)
    private val polygonList: MutableList<Polygon> by lazy(EmptyPolygonListFactory)
    private val circleList: MutableList<Circle> by lazy(EmptyCircleListFactory)

    /**
     * Handler() binds to the looper of the thread that first reads mainHandler, so that first read
     * must happen on the main thread.
     */
    private val mainHandler: Handler by lazy(HandlerFactory)
    private val checkTaskIds: MutableList<Long> by lazy(EmptyLongListFactory)

    /**
     * 获取用户当前位置的经纬度
     */
    fun getUserLocation(): LatLng? {
        // Always null, so moveToLocation with no coordinates always fails.
        return null
    }

    /**
     * 当前位置的显示样式
     */
    fun getLocationStyle(): MyLocationStyle {
        // A new style is returned on every call, so settings from earlier calls are not kept.
        return MyLocationStyle()
    }

    /**
     * 加载折线箭头图标，失败时使用默认图标
     */
    inner class PolylineIconCallback(private val options: PolylineOptions, private val ref: Ref.ObjectRef<Polyline?>) : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            activity?.runOnUiThread {
                options.arrowTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
                ref.element?.setPolylineOptions(options)
            }
        }

        override fun onLoadFailure() {
            activity?.runOnUiThread {
                // On load failure the bundled footprint drawable is used as the arrow texture.
                options.arrowTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print_tencent))
                ref.element?.setPolylineOptions(options)
            }
        }
    }

    companion object {

        private object EmptyMarkerListFactory : Function0<MutableList<Marker>> {
            override fun invoke(): MutableList<Marker> {
                return mutableListOf()
            }
        }

        private object EmptyTencentMarkerListFactory : Function0<MutableList<TencentMarker>> {
            override fun invoke(): MutableList<TencentMarker> {
                return mutableListOf()
            }
        }

        private object EmptyPolylineListFactory : Function0<MutableList<Polyline>> {
            override fun invoke(): MutableList<Polyline> {
                return mutableListOf()
            }
        }

        private object EmptyPolygonListFactory : Function0<MutableList<Polygon>> {
            override fun invoke(): MutableList<Polygon> {
                return mutableListOf()
            }
        }

        private object EmptyCircleListFactory : Function0<MutableList<Circle>> {
            override fun invoke(): MutableList<Circle> {
                return mutableListOf()
            }
        }

        private object HandlerFactory : Function0<Handler> {
            override fun invoke(): Handler {
                return Handler()
            }
        }

        private object EmptyLongListFactory : Function0<MutableList<Long>> {
            override fun invoke(): MutableList<Long> {
                return mutableListOf()
            }
        }
    }
}
