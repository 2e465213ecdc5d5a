/*
 * Hosts a Baidu map inside a fragment and drives it from MapParams. createFragment prepares the
 * SDK and packs the params, and an optional Surface, into the arguments; onCreateView builds a
 * TextureMapView, swaps it into the parent fragment by reflection and, when a Surface is given,
 * sends its EGL output there; onViewCreated then applies settings and listeners. Markers,
 * polylines, circles and polygons are kept in lists that the set methods empty and refill, while
 * clustered markers live in the cluster manager that initMap creates. Public scale equals native
 * zoom minus one, after clamping to 3..20, and public skew equals the negated overlook; map events
 * go out through MapEventReporter.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import androidx.core.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Circle as BaiduCircle
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Polygon as BaiduPolygon
import com.baidu.mapapi.map.PolygonOptions
import com.baidu.mapapi.map.Polyline as BaiduPolyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.map.TextureSupportMapFragment
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.platform.comapi.map.MapTextureView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.location.isBaiduAvailable
import com.syvonix.mop.plugins.maps.map.IMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.BaiduClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.marker2.addMarker
import com.syvonix.mop.plugins.maps.map.marker2.refreshMarkerIcon
import com.syvonix.mop.plugins.maps.map.marker2.showCallout
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.util.getModelMarker
import com.syvonix.mop.plugins.maps.map.util.parseColor

import java.util.ArrayList
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max

class BaiduMapFragment : TextureSupportMapFragment(), IMapFragment {

    companion object {
        /**
         * Privacy consent has to reach both the map SDK and the location SDK before
         * SDKInitializer.initialize runs, so the flags are read and applied first. The returned
         * fragment keeps params under "params" and the surface, if any, under "surface"; mapParams
         * and onCreateView read these keys back.
         */
        fun createFragment(
            context: Context,
            params: MapParams,
            surface: Surface?
        ): BaiduMapFragment {
            val isAgreeMapPrivacy = InitializerUtils.getBaiduMapAgreePrivacy(context)
            val isAgreeLocationPrivacy = InitializerUtils.getBaiduLocationAgreePrivacy(context)
            // SDK setup failures are ignored here
            try {
                SDKInitializer.setAgreePrivacy(context.applicationContext, isAgreeMapPrivacy)
            } catch (e: Throwable) {
            }
            try {
                LocationClient.setAgreePrivacy(isAgreeLocationPrivacy)
            } catch (e: Throwable) {
            }
            // A throw from initialize, or from valueOf when the stored name is not a CoordType
            // constant, skips setCoordType as well.
            try {
                SDKInitializer.initialize(context.applicationContext)
                val coordType = InitializerUtils.getCoordType(context)
                SDKInitializer.setCoordType(CoordType.valueOf(coordType))
            } catch (e: Throwable) {
            }
            return BaiduMapFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("params", params)
                    surface?.let {
                        putParcelable("surface", it)
                    }
                }
            }
        }
    }

    override val logTag: String = "BaiduMapFragment"

    /**
     * 点击聚合簇时是否缩放地图以展开其中的 marker，默认缩放
     */
    override var isZoomToCluster: Boolean = true

    //未参与聚合的Marker列表
    override val markers: MutableList<Marker> by lazy {
        ArrayList<Marker>()
    }

    /**
     * Holds the native polylines that addPolylineTo adds; setPolylines with clear removes each one
     * from the map and empties the list.
     */
    override val polylines: MutableList<com.baidu.mapapi.map.Polyline> by lazy {
        ArrayList<com.baidu.mapapi.map.Polyline>()
    }

    /**
     * Holds the native circles that setCircles adds; a clearing call removes them from the map
     * first.
     */
    override val circles: MutableList<com.baidu.mapapi.map.Circle> by lazy {
        ArrayList<com.baidu.mapapi.map.Circle>()
    }

    /**
     * Holds the native polygons that setPolygons adds; a clearing call removes them from the map
     * first.
     */
    override val polygons: MutableList<com.baidu.mapapi.map.Polygon> by lazy {
        ArrayList<com.baidu.mapapi.map.Polygon>()
    }

    /**
     * Set on each usable fix from the listener in startLocation, and reset to null when location
     * display is switched off. BaiduMapApi.moveToLocation and the my-location click handler read
     * it.
     */
    override var lastLocation: LatLng? = null

    /**
     * Created by startLocation; it is stopped and dropped when location display is turned off.
     */
    private var locationClient: LocationClient? = null

    override val waitingAddMarkersFromApi: MutableList<com.syvonix.mop.plugins.maps.map.model.Marker?> by lazy {
        ArrayList<com.syvonix.mop.plugins.maps.map.model.Marker?>()
    }
    override val waitingRemoveMarkersFromApi: MutableList<Long> by lazy {
        ArrayList<Long>()
    }

    override var isMapLoaded = false

    override var isInteractive: Boolean = false

    /**
     * Kept as a Lazy object, not only as a delegate, so that release can test isInitialized and
     * avoid creating a Handler just to clear it.
     */
    private val handlerLazy = lazy {
        Handler()
    }

    override val handler: Handler by handlerLazy

    /**
     * Throws if the arguments hold no "params" entry, which createFragment always adds.
     */
    override val mapParams: MapParams by lazy {
        arguments.getParcelable<MapParams>("params")!!
    }

    /**
     * API object bound to this fragment and created on first use; the map-loaded callback uses it
     * to fit includePoints.
     */
    override val mapContext: BaiduMapApi by lazy {
        BaiduMapApi(
            activity,
            mapParams.mapId, this, null, null
        )
    }

    /**
     * The first non-null host found by walking up from the view is stored in the backing field and
     * returned from then on. While the view is missing or no host is found, null is returned and
     * the search runs again on the next read.
     */
    override var host: Host? = null
        get() = field ?: run {
            val host =
                view?.findHostFromParent()
            if (host == null) {
                null
            } else {
                this.host = host
                host
            }
        }

    /**
     * Assigned in initMap. setMarkers, refreshMarkerCallouts and the status-change listener use it
     * without checking, and only release tests whether it has been set.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
    override var pendingOverlayCovers: List<IMapFragment.MapOverlayCover>? = null
    override var lastUpdate: Long = 0
    override var customCallouts: List<CustomCalloutCoverParams>? = null

    /**
     * Builds the map view with options from buildOptions, installs it in the parent fragment and
     * sets the initial camera. It returns either the view itself or, when a Surface was passed, an
     * invisible wrapper whose frames go to that Surface.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val params = mapParams
        val options = buildOptions(params)
        val mapView = TextureMapView(
            context,
            options
        )
        // 通过反射替换父类中的 TextureMapView
        val superClass = javaClass.superclass!!
        // Only the direct superclass is searched, and only the first field of type TextureMapView
        // is replaced, so the parent fragment's own map accessors use this view and its options.
        // If no such field exists, the loop ends without a swap.
        for (field in superClass.declaredFields) {
            if (field.type == TextureMapView::class.java) {
                field.isAccessible = true
                field.set(this, mapView)
                field.isAccessible = false
                break
            }
        }
        // Values inside setting win over the top-level ones, and both default to 0. A skew of 30
        // becomes an overlook of -30.
        val nativeRotate = MarkerUtils.toAngle(mapParams.setting?.rotate ?: mapParams.rotate ?: 0f)
        var nativeSkew = mapParams.setting?.skew ?: mapParams.skew ?: 0f
        // Latitude and longitude must both be present, because the double-bang operators throw
        // otherwise. Scale is shifted by one with no clamping here: no scale gives native zoom 17,
        // and scale 10 gives 11.
        var mapStatus = MapStatus.Builder()
            .target(
                com.baidu.mapapi.model.LatLng(
                    mapParams.latitude!!,
                    mapParams.longitude!!
                )
            )
            .zoom((mapParams.scale ?: 16f) + 1)
            .rotate(nativeRotate)
            .overlook(-nativeSkew)
            .build()
        mapView.map.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus))
        // Without a Surface, the map view is returned as it is.
        val surface = arguments.getParcelable<Surface>("surface")
        return surface?.let {
            val surfaceFactory = SurfaceWindowFactory(it)
            // Each child that is a MapTextureView has its first EGLWindowSurfaceFactory field,
            // declared in its superclass, replaced with a SurfaceWindowFactory, so EGL creates its
            // window surface on the passed Surface.
            for (i in 0 until mapView.childCount) {
                val mapTextureView =
                    mapView.getChildAt(i) as? MapTextureView
                        ?: continue
                val texClass = mapTextureView.javaClass.superclass!!
                for (field in texClass.declaredFields) {
                    if (field.type == GLSurfaceView.EGLWindowSurfaceFactory::class.java) {
                        field.isAccessible = true
                        field.set(mapTextureView, surfaceFactory)
                        field.isAccessible = false
                        break
                    }
                }
            }
            // The wrapper keeps the map in the layout at full size but fully transparent. Because
            // dispatchTouchEvent returns false, it takes no touches, and the map is seen only
            // through the Surface.
            object : OnDrawListenLayout(context) {
                init {
                    mapView.setBackgroundColor(Color.TRANSPARENT)
                    mapView.alpha = 0f
                    addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }

                override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                    return false
                }
            }
        } ?: mapView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release runs after the superclass has been destroyed.
        release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Turning location off here stops the location client and clears lastLocation whenever the
        // view goes away, even if the fragment itself lives on.
        setMyLocationEnabled(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on each view creation. Markers in mapParams are added only the first time, because
        // applyMapSettings clears them from the params.
        setLogoPosition()
        applyMapSettings()
    }

    /**
     * Ready once the parent fragment exposes a BaiduMap; getBearing returns 0 until then.
     */
    override fun isMapReady(): Boolean = baiduMap != null

    /** Baidu draws its frames by itself. */
    override fun requestFrame() {}

    override fun release() {
        // A null token removes every pending callback and message.
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        // The cluster manager is set in initMap and may not exist if the map was
        // released first.
        if (this::clusterManager.isInitialized) {
            clusterManager.destroy()
        }
        super.release()
    }

    override fun applyMapSettings() {
        super.applyMapSettings()
        val baiduMap = baiduMap
        // Both bounds are clamped to 3..20 and then shifted by one to native zoom. minScale 1
        // gives 4, maxScale 25 gives 21, and missing values give 4 and 21.
        val nativeMinZoom = ((mapParams.minScale ?: 3f).let {
            var result = it
            if (result < 3f) {
                result = 3f
            }
            if (result > 20f) {
                result = 20f
            }
            return@let result + 1
        })
        val nativeMaxZoom = ((mapParams.maxScale ?: 20f).let {
            var result = it
            if (result < 3f) {
                result = 3f
            }
            if (result > 20f) {
                result = 20f
            }
            return@let result + 1
        })
        // The SDK call takes the maximum first and the minimum second.
        baiduMap.setMaxAndMinZoomLevel(
            nativeMaxZoom,
            nativeMinZoom
        )
        // Traffic, zoom gestures, location and compass read setting before the top-level value;
        // enable3D and enablePoi have only the top-level value.
        val enableTraffic = mapParams.setting?.enableTraffic ?: mapParams.enableTraffic
        baiduMap.isTrafficEnabled = enableTraffic ?: false
        baiduMap.isBuildingsEnabled = mapParams.enable3D ?: false
        val enableZoom = mapParams.setting?.enableZoom ?: mapParams.enableZoom
        setZoomGesturesEnabled(enableZoom ?: true)
        val showLocation = mapParams.setting?.showLocation ?: mapParams.showLocation
        setMyLocationEnabled(showLocation ?: false)
        // Shapes are set with clear, so each call replaces the overlays from the previous call.
        mapParams.circles?.let { circles ->
            setCircles(circles, true)
        }
        mapParams.polygons?.let { polygons ->
            setPolygons(polygons, true)
        }
        mapParams.polyline?.let { polylines ->
            setPolylines(polylines, true)
        }
        // Markers are cleared from the params before being added, so a later applyMapSettings call
        // does not add them a second time.
        mapParams.markers?.let { markers ->
            mapParams.markers = null
            setMarkers(markers, true)
        }
        // POI labels are hidden only when enablePoi is exactly false; null or true leaves the
        // map's current state unchanged.
        val enablePoi = mapParams.enablePoi
        if (!(enablePoi ?: true)) {
            baiduMap.showMapPoi(false)
        }
        // Runs once the map has loaded. The compass is applied, the initial points are fitted, and
        // each pending overlay cover replays its camera and then its own points, in list order.
        // The pending list is cleared before onUpdated is reported.
        baiduMap.setOnMapLoadedCallback {
            isMapLoaded = true
            baiduMap.uiSettings.isCompassEnabled = (mapParams.setting?.showCompass
                ?: mapParams.showCompass) ?: false
            mapParams.includePoints?.let { includePoints ->
                mapContext.includePoints(includePoints)
            }
            pendingOverlayCovers?.let {
                for (cover in it) {
                    syncCamera(
                        cover.longitude,
                        cover.latitude,
                        cover.scale,
                        cover.rotate,
                        cover.skew
                    )
                    cover.includePoints?.let { points ->
                        mapContext.includePoints(points)
                    }
                }
            }
            pendingOverlayCovers = null
            MapEventReporter.notifyOnUpdated(this.host, mapParams.mapId)
        }
        // Taps and POI taps are reported with longitude before latitude, and POI taps also carry
        // the POI name.
        baiduMap.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(point: com.baidu.mapapi.model.LatLng) {
                MapEventReporter.notifyOnTap(
                    host, mapParams.mapId,
                    point.longitude, point.latitude
                )
            }

            override fun onMapPoiClick(mapPoi: MapPoi) {
                MapEventReporter.notifyOnPOITap(
                    host, mapParams.mapId, mapPoi.name, mapPoi.position.longitude,
                    mapPoi.position.latitude
                )
            }
        })
        // Only the start callback that carries a reason and the finish callback send events; the
        // other two overrides do nothing.
        baiduMap.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
                MapEventReporter.notifyOnRegionChange(
                    host, mapParams.mapId, true, when (reason) {
                        // A gesture is reported as a gesture; every other reason is reported as an
                        // update.
                        BaiduMap.REASON_GESTURE -> {
                            "gesture"
                        }
                        else -> {
                            "update"
                        }
                    }
                )
            }

            override fun onMapStatusChange(status: MapStatus) {
            }

            override fun onMapStatusChangeStart(status: MapStatus) {
            }

            // Reports the settled camera in public units: rotate through MarkerUtils.toAngle, skew
            // as the negated overlook, and scale as zoom minus one (zoom 17 gives 16), plus the
            // target and the visible bounds. Clusters are then recomputed for the new camera.
            override fun onMapStatusChangeFinish(status: MapStatus) {
                MapEventReporter.notifyOnRegionChange(
                    host,
                    mapParams.mapId,
                    false,
                    null,
                    MarkerUtils.toAngle(status.rotate),
                    -status.overlook,
                    status.zoom - 1,
                    status.target.longitude,
                    status.target.latitude,
                    status.bound.southwest.longitude,
                    status.bound.southwest.latitude,
                    status.bound.northeast.longitude,
                    status.bound.northeast.latitude
                )
                clusterManager.onCameraChanged()
            }
        })
        // The anchor tap is reported only once a fix exists; the listener returns true whether or
        // not an event was sent.
        baiduMap.setOnMyLocationClickListener {
            val lastLocation = lastLocation
            if (lastLocation != null) {
                MapEventReporter.notifyOnAnchorPointTap(
                    host, mapParams.mapId,
                    lastLocation.longitude, lastLocation.latitude
                )
            }
            true
        }
    }

    /**
     * Setting values win over top-level ones. The defaults are overlooking off, zoom on, scroll
     * on, rotate off and scale control off. Zoom controls are always off, and satellite is chosen
     * only when enableSatellite is exactly true.
     */
    override fun buildOptions(params: MapParams): BaiduMapOptions {
        val options = BaiduMapOptions()
        val enableOverlooking = params.setting?.enableOverlooking ?: params.enableOverlooking
        val enableZoom = params.setting?.enableZoom ?: params.enableZoom
        val enableScroll = params.setting?.enableScroll ?: params.enableScroll
        val enableRotate = params.setting?.enableRotate ?: params.enableRotate
        val showScale = params.setting?.showScale ?: params.showScale
        val enableSatellite = params.setting?.enableSatellite ?: params.enableSatellite

        return options.overlookingGesturesEnabled(enableOverlooking ?: false)
            .zoomGesturesEnabled(enableZoom ?: true)
            .zoomControlsEnabled(false)
            .scrollGesturesEnabled(enableScroll ?: true)
            .rotateGesturesEnabled(enableRotate ?: false)
            .scaleControlEnabled(showScale ?: false)
            .mapType(if (enableSatellite == true) BaiduMap.MAP_TYPE_SATELLITE else BaiduMap.MAP_TYPE_NORMAL)
    }

    /**
     * This setter and the ones after it write to the SDK only when the value differs from what the
     * SDK already reports.
     */
    override fun setCompassEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isCompassEnabled != value) {
            baiduMap.uiSettings.isCompassEnabled = value
        }
    }

    override fun setRotateGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isRotateGesturesEnabled != value) {
            baiduMap.uiSettings.isRotateGesturesEnabled = value
        }
    }

    override fun setScrollGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isScrollGesturesEnabled != value) {
            baiduMap.uiSettings.isScrollGesturesEnabled = value
        }
    }

    override fun setTiltGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isOverlookingGesturesEnabled != value) {
            baiduMap.uiSettings.isOverlookingGesturesEnabled = value
        }
    }

    override fun setZoomGesturesEnabled(value: Boolean) {
        if (baiduMap.uiSettings.isZoomGesturesEnabled != value) {
            baiduMap.uiSettings.isZoomGesturesEnabled = value
        }
        // Double-tap zoom and two-finger-tap zoom follow the same value and are written on every
        // call.
        baiduMap.uiSettings.setDoubleClickZoomEnabled(value)
        baiduMap.uiSettings.setTwoTouchClickZoomEnabled(value)
    }

    override fun setSatelliteEnabled(value: Boolean) {
        val mapType = if (value) BaiduMap.MAP_TYPE_SATELLITE else BaiduMap.MAP_TYPE_NORMAL
        if (baiduMap.mapType != mapType) {
            baiduMap.mapType = mapType
        }
    }

    override fun setTrafficEnabled(value: Boolean) {
        if (baiduMap.isTrafficEnabled != value) {
            baiduMap.isTrafficEnabled = value
        }
    }

    override fun setBuildingsVisible(value: Boolean) {
        if (baiduMap.isBuildingsEnabled != value) {
            baiduMap.isBuildingsEnabled = value
            // After the building layer changes, the current map status is applied again unchanged;
            // a null status skips this step.
            val mapStatus = baiduMap.mapStatus
            if (mapStatus != null) {
                baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus))
            }
        }
    }

    override fun setScaleControlsEnabled(value: Boolean) {
        mapView.showScaleControl(value)
    }

    /**
     * Values 0, 1 and 2 put the logo at the bottom left, centre and right; any other value leaves
     * the logo where it is.
     */
    override fun setLogoPosition(value: Int) {
        when (value) {
            0 -> mapView.setLogoPosition(LogoPosition.logoPostionleftBottom)
            1 -> mapView.setLogoPosition(LogoPosition.logoPostionCenterBottom)
            2 -> mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)
        }
    }

    override fun setMapTextVisible(value: Boolean) {
        baiduMap.showMapPoi(value)
    }

    /**
     * Existing markers for this model are removed through removeExistingMarkers before addMarker
     * builds the native marker and it is added to markers.
     */
    private fun addMarkerTo(
        marker: com.syvonix.mop.plugins.maps.map.model.Marker
    ): Marker {
        removeExistingMarkers(listOf(marker))
        val realMarker = addMarker(this, marker)
        markers.add(realMarker)
        return realMarker
    }

    /**
     * The argument must be a Baidu Marker, or the cast throws. Its info window is hidden before
     * the marker leaves both the map and the list.
     */
    override fun removeMarker(marker: Any) {
        (marker as Marker).hideInfoWindow()
        marker.remove()
        markers.remove(marker)
    }

    /**
     * addPolyline with textures if needed.
     */
    fun addPolylineTextures(
        polyline: Polyline,
        options: PolylineOptions,
        realPolyline: com.baidu.mapapi.map.Polyline? = null,
        arrowIconPath: String? = null,
        bitmap: Bitmap? = null,
        usePrint: Boolean = true
    ) {
        // With fewer than two points, options and realPolyline are left unchanged.
        if (options.points.size < 2)
            return

        val textureLists = ArrayList<BitmapDescriptor>()
        val indexs = ArrayList<Int>()
        // One texture strip is made per point, and texture index i is bound to point i. A strip's
        // colour is colorList[index], else the last colorList entry, else polyline.color, else
        // #333333; with four points and two colours, points 2 and 3 both use the second colour.
        options.points.forEachIndexed { index, _ ->
            val printLayout = FrameLayout(context).apply {
                var color: String? =
                    polyline.colorList?.let {
                        return@let if (it.size > index) {
                            it[index]
                        } else {
                            it.lastOrNull()
                        }
                    }
                if (color == null) {
                    color = polyline.color
                }
                if (color == null) {
                    color = "#333333"
                }
                setBackgroundColor(
                    parseColor(
                        color,
                        0xFF333333
                    )
                )
            }

            val imageView = ImageView(context)
            // The strip is 16 px wide when the line width is above 4 and 8 px otherwise, so the
            // default width of 3 gives 8; the height is always 128 px.
            printLayout.addView(
                imageView,
                if ((polyline.width ?: 3f) > 4) {
                    16
                } else {
                    8
                },
                128
            )
            // With usePrint false, the image view stays empty and the strip is plain colour.
            // Otherwise the arrow image is turned 180 degrees and taken from arrowIconPath, then
            // from bitmap, then from the bundled footprint drawable.
            if (usePrint) {
                imageView.setPadding(-1, 0, -1, 0)
                imageView.rotation = 180f
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                if (arrowIconPath != null) {
                    val path = BitmapDescriptorFactory.fromPath(arrowIconPath)
                    imageView.setImageBitmap(path.bitmap)
                } else if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                } else {
                    imageView.setImageResource(R.drawable.fin_mop_plugins_map_line_foot_print)
                }
            }
            val textureFromView = BitmapDescriptorFactory.fromView(printLayout)
            textureLists.add(textureFromView)
            indexs.add(index)
        }
        options.customTextureList(textureLists)
        options.textureIndex(indexs)
        // An existing polyline gets the same textures and indices directly, and setPoints then
        // passes back its own points.
        realPolyline?.run {
            setTextureList(textureLists)
            setIndexs(indexs.toIntArray())
            setPoints(points)
        }
    }

    private fun addPolylineTo(polyline: Polyline?) {
        // Lines with no points, or with fewer than two, are skipped.
        if (polyline == null || polyline.points == null || polyline.points.size < 2)
            return
        val realPolyline = Ref.ObjectRef<com.baidu.mapapi.map.Polyline?>()
        // Negative widths become 0 before conversion to dp pixels, and a missing width means 3.
        val width = max(polyline.width ?: 3f, 0f)
        val options = PolylineOptions()
        options.points(polyline.points.map {
            com.baidu.mapapi.model.LatLng(it.latitude, it.longitude)
        })
            .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
            .lineCapType(PolylineOptions.LineCapType.LineCapRound)
            .color(parseColor(polyline.color, 0xFF333333))
            .width(context.dip(width))
            .dottedLine(polyline.dottedLine)
            .zIndex(polyline.zIndex?.toInt() ?: 0)
        // Arrow textures apply only to solid lines with arrowLine set; every other line uses
        // per-point colours from colorList when one is given.
        if (!polyline.dottedLine && polyline.arrowLine) {
            val arrowIconPath = polyline.arrowIconPath
            if (URLUtil.isNetworkUrl(arrowIconPath)) {
                // A remote arrow icon is drawn first with plain strips and redrawn when the image
                // loads; the callback reads realPolyline when it runs, since it is only set after
                // addOverlay below.
                addPolylineTextures(polyline, options, usePrint = false)
                ImageLoader.get(context).load(
                    arrowIconPath,
                    PolylineTextureCallback(this, polyline, options, realPolyline)
                )
            } else {
                // A local icon path is turned into an absolute file through the host's app config.
                // With no host, an empty path or no resolved file, the default arrow image is
                // used.
                var arrowIconLocalFile: String? = null
                if (arrowIconPath != null && arrowIconPath.isNotEmpty()) {
                    host?.let {
                        arrowIconLocalFile =
                                it.appConfig?.getLocalFileAbsolutePath(
                                    context,
                                    arrowIconPath
                                )
                    }
                }
                if (arrowIconLocalFile.isNullOrEmpty()) {
                    addPolylineTextures(polyline, options)
                } else {
                    addPolylineTextures(polyline, options, null, arrowIconLocalFile)
                }
            }
        } else {
            polyline.colorList?.let {
                options.colorsValues(it.map {
                    parseColor(it, 0xFF333333)
                })
            }
        }
        // The overlay is stored in the holder so that a later texture callback can update it.
        val addedPolyline = baiduMap.addOverlay(options) as com.baidu.mapapi.map.Polyline
        realPolyline.element = addedPolyline
        polylines.add(addedPolyline)
    }

    override fun initMap() {
        // The cluster manager is assigned before super.initMap and before the click listeners
        // below are attached.
        clusterManager = BaiduClusterManager(this)
        super.initMap()
        // 点击不参与聚合的marker
        clusterManager.setOnMarkerClickListener(object :
            ClusterManager.OnClusterMarkerClickListener<Marker> {
            // Both kinds of marker click go to updateInfoWindow and return true, which marks the
            // click as handled.
            override fun onClusterMarkerClick(marker: Marker): Boolean {
                FLog.d(
                    logTag,
                    "点击不参与聚合的marker"
                )
                updateInfoWindow(marker)
                return true
            }
        })
        // 点击参与聚合的单个marker
        clusterManager.setOnClusterItemClickListener(object :
            ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(marker: Marker): Boolean {
                FLog.d(
                    logTag,
                    "点击参与聚合的单个marker"
                )
                updateInfoWindow(marker)
                return true
            }

        })

        clusterManager.setOnClusterClickListener(object :
            ClusterManager.OnClusterClickListener<Marker, MyClusterItem> {
            override fun onClusterClick(
                mainMarker: Marker,
                cluster: Cluster<MyClusterItem>
            ): Boolean {
                FLog.d(
                    logTag,
                    "点击聚合族marker"
                )
                // The camera zooms to the cluster only when isZoomToCluster is set. The click is
                // reported in both cases, using the main marker's hash code as the cluster id and
                // listing the ids of the items' models.
                if (isZoomToCluster) {
                    onClusterExpand(cluster)
                }
                MapEventReporter.notifyOnMarkerClusterClick(
                    host,
                    mapParams.mapId,
                    mainMarker.hashCode().toLong(),
                    cluster.position,
                    cluster.items.map { it.model.id })
                return true
            }

        })
    }

    override fun getBearing(): Float {
        return if (!isMapReady()) {
            0f
        } else MarkerUtils.toAngle(baiduMap.mapStatus.rotate)
    }

    /**
     * Fits the camera through runAfterUpdate to every item in the cluster, with 20 dp on each
     * side, animated over 400 ms.
     */
    override fun onClusterExpand(cluster: Cluster<MyClusterItem>) {
        runAfterUpdate {
            FLog.d(
                logTag,
                "聚合族marker散开"
            )
            val builder =
                LatLngBounds.Builder()
            for (item in cluster.items) {
                builder.include(
                    com.baidu.mapapi.model.LatLng(
                        item.position.latitude,
                        item.position.longitude
                    )
                )
            }
            val bounds = builder.build()
            val padding = context.dip(20)
            baiduMap.animateMapStatus(
                MapStatusUpdateFactory.newLatLngBounds(
                    bounds,
                    padding,
                    padding,
                    padding,
                    padding
                ), 400
            )
        }
    }

    override fun setMarkers(
        markers: List<com.syvonix.mop.plugins.maps.map.model.Marker?>,
        clear: Boolean
    ) {
        // Clearing removes every directly added marker together with its info window. Clustered
        // items are cleared, and reclustering scheduled, only when the strategy holds any.
        if (clear) {
            for (marker in this.markers) {
                marker.hideInfoWindow()
                marker.remove()
            }
            this.markers.clear()
            if (clusterManager.strategy.items.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.scheduleCluster()
            }
        }
        // An empty list still clears first when clear is set.
        if (markers.isEmpty()) {
            return
        }

        // Markers are split into two groups: those with joinCluster go to the cluster manager, the
        // rest are added directly, and null entries are dropped. For [A joining, null, B], A is
        // clustered and B is added directly.
        val newClusterItems = ArrayList<com.syvonix.mop.plugins.maps.map.model.Marker>()

        // 过滤出参与聚合的 marker
        for (item in markers) {
            if (item != null && item.joinCluster) {
                newClusterItems.add(item)
            }
        }

        // 剔除参与聚合的 marker
        val otherMarkers = markers.toMutableList()
        otherMarkers.removeAll(newClusterItems)

        for (marker in otherMarkers) {
            if (marker == null) {
                continue
            }
            addMarkerTo(marker)
        }

        if (newClusterItems.isNotEmpty()) {
            addClusterMarkers(newClusterItems)
        }
    }

    fun setMyLocationStyle(bitmap: Bitmap?) {
        // The icon is scaled to 85 percent, so 100 by 40 pixels becomes 85 by 34. The source
        // bitmap is then recycled, so callers must not use it afterwards. A null bitmap gives a
        // null descriptor.
        val descriptor = if (bitmap != null) {
            val newBitmap =
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * 0.85f).toInt(),
                    (bitmap.height * 0.85f).toInt(),
                    true
                )
            bitmap.recycle()
            BitmapDescriptorFactory.fromBitmap(newBitmap)
        } else {
            null
        }
        // The configuration passes a null mode and enables direction. It uses the resource colour
        // to fill the accuracy circle and 0 as that circle's stroke colour.
        baiduMap.setMyLocationConfiguration(
            MyLocationConfiguration(
                null, true,
                descriptor, ContextCompat.getColor(
                    context,
                    R.color.fin_mop_plugins_color_location_radius_fill
                ), 0
            )
        )
    }

    override fun setPolygons(polygons: List<Polygon?>, clear: Boolean) {
        // With clear, every tracked polygon is removed from the map first.
        if (clear) {
            for (polygon in this.polygons) {
                polygon.remove()
            }
            this.polygons.clear()
        }
        for (polygon in polygons) {
            // 剔除无效多边形，(未设置或未设置足够的坐标点)
            if (polygon == null || polygon.points == null || polygon.points.size < 3) {
                continue
            }
            // Stroke width defaults to 3 dp and stroke colour to #333333. Fill falls back to 0,
            // which is a fully transparent colour.
            val options = PolygonOptions()
            options.points(polygon.points.map {
                com.baidu.mapapi.model.LatLng(it.latitude, it.longitude)
            }).stroke(
                Stroke(
                    context.dip(polygon.strokeWidth ?: 3f),
                    parseColor(polygon.strokeColor, 0xFF333333)
                )
            )
                .fillColor(parseColor(polygon.fillColor, 0L))
                .zIndex(polygon.zIndex?.toInt() ?: 0)
            this.polygons.add(baiduMap.addOverlay(options) as com.baidu.mapapi.map.Polygon)
        }
    }

    override fun setCircles(circles: List<Circle?>, clear: Boolean) {
        if (clear) {
            for (circle in this.circles) {
                circle.remove()
            }
            this.circles.clear()
        }
        for (circle in circles) {
            if (circle == null) {
                continue
            }
            // Negative stroke widths become 0, and a missing width means 3, before dp conversion.
            val width = max(circle.strokeWidth ?: 3f, 0f)
            val strokeWidth = context.dip(width)
            val color = parseColor(circle.color, 0xFF333333)
            // The radius is truncated to a whole number by toInt, so 10.9 becomes 10.
            val options = CircleOptions()
                .center(
                    com.baidu.mapapi.model.LatLng(
                        circle.latitude,
                        circle.longitude
                    )
                )
                .fillColor(parseColor(circle.fillColor, 0L))
                .radius(circle.radius.toInt())
                .zIndex(circle.zIndex?.toInt() ?: 0)
            // A width that converts to 0 pixels gets a 1-pixel stroke in colour 0, which is fully
            // transparent, instead of the parsed colour.
            if (strokeWidth == 0) {
                options.stroke(Stroke(1, 0))
            } else {
                options.stroke(
                    Stroke(
                        strokeWidth, color
                    )
                )
            }
            this.circles.add(baiduMap.addOverlay(options) as com.baidu.mapapi.map.Circle)
        }
    }

    /**
     * Each entry goes through addPolylineTo, which skips nulls and lines with fewer than two
     * points.
     */
    override fun setPolylines(polylines: List<Polyline?>, clear: Boolean) {
        if (clear) {
            for (polyline in this.polylines) {
                polyline.remove()
            }
            this.polylines.clear()
        }
        for (polyline in polylines) {
            addPolylineTo(polyline)
        }
    }

    override fun syncCamera(
        longitude: Double?,
        latitude: Double?,
        scale: Float?,
        rotate: Float?,
        skew: Float?
    ) {
        // A centre counts as set when at least one coordinate is given; with nothing set, the call
        // does nothing.
        val setCenter = !(longitude == null && latitude == null)
        val setZoom = scale != null
        val setRotate = rotate != null
        val setSkew = skew != null
        if (!setCenter && !setZoom && !setRotate && !setSkew) {
            return
        }
        var nativeZoom: Float? = null
        var nativeSkew: Float? = null
        var nativeRotate: Float? = null
        if (rotate != null) {
            nativeRotate = MarkerUtils.toAngle(rotate)
        }
        // Scale is clamped to 3..20 and shifted by one, so 25 becomes native zoom 21 and 2 becomes
        // 4. A skew of 30 becomes an overlook of -30.
        if (scale != null) {
            val nativeScale = scale.let {
                var result = it
                if (result < 3f) {
                    result = 3f
                }
                if (result > 20f) {
                    result = 20f
                }
                return@let result
            }
            nativeZoom = nativeScale + 1
        }
        if (skew != null) {
            nativeSkew = -skew
        }
        // A single coordinate is logged as an error but is still used; the missing one is taken
        // from the current target inside the update.
        if ((latitude != null && longitude == null) || (latitude == null && longitude != null)) {
            Log.e(
                logTag,
                "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude"
            )
        }
        // 仅移动中心点时不使用动画
        val doAnim = !(setCenter && !setZoom && !setRotate && !setSkew)
        runAfterUpdate(doAnim) {
            val builder = MapStatus.Builder()
            if (setCenter) {
                // The current target is read lazily, only when one coordinate is missing.
                val target by lazy { baiduMap.mapStatus.target }
                val nativeLatitude = latitude ?: target.latitude
                val nativeLongitude = longitude ?: target.longitude
                builder.target(
                    com.baidu.mapapi.model.LatLng(
                        nativeLatitude,
                        nativeLongitude
                    )
                )
            }
            if (setZoom) {
                builder.zoom(nativeZoom!!)
            }
            if (setSkew) {
                builder.overlook(nativeSkew!!)
            }
            if (setRotate) {
                builder.rotate(nativeRotate!!)
            }
            val update =
                MapStatusUpdateFactory.newMapStatus(builder.build())
            // Animated changes take 400 ms, while a centre-only move is applied at once.
            if (doAnim) {
                baiduMap.animateMapStatus(update, 400)
            } else {
                baiduMap.setMapStatus(update)
            }
        }
    }

    /**
     * Markers with no model are ignored, and no tap event is sent for them.
     */
    private fun updateInfoWindow(realMarker: Marker) {
        val marker = realMarker.getModelMarker()
                ?: return
        // Markers drawn with a custom view skip the info-window handling and only report the tap.
        if (!MarkerUtils.hasCustomView(marker)) {
            // 原生气泡需要在第一次触发 infoWindow 显示时构建
            val infoWindow = realMarker.infoWindow
            // An existing window is hidden unless display is ALWAYS, in which case it stays open.
            // A customCallout display, when present, overrides the callout's display. A missing
            // window is built only if there is a callout, a customCallout or a title.
            var alwaysEnabled = false
            marker.callout?.display?.let {
                alwaysEnabled = it == "ALWAYS"
            }
            marker.customCallout?.display?.let {
                alwaysEnabled = it == "ALWAYS"
            }
            if (infoWindow != null && !alwaysEnabled) {
                realMarker.hideInfoWindow()
            } else if (infoWindow == null &&
                (marker.customCallout != null || marker.callout != null || marker.title != null)
            ) {
                showCallout(
                    this,
                    mapParams.mapId,
                    marker,
                    realMarker
                )
            }
        }
        // The tap is reported for every marker that has a model.
        MapEventReporter.notifyOnMarkerTap(host, mapParams.mapId, MarkerUtils.getMarkerId(realMarker))
    }

    override fun refreshMarkerCallouts(params: List<CustomCalloutCoverParams>) {
        super.refreshMarkerCallouts(params)
        // Directly added markers and clustered markers are both refreshed.
        val allMarkers = markers + clusterManager.dataSource.markers
        for (realMarker in allMarkers) {
            val marker = realMarker.getModelMarker()
                    ?: continue
            // For markers without a custom view, only those with an open info window and a
            // customCallout are rebuilt, and the rest are left alone. Markers with a custom view
            // get their icon redrawn instead.
            if (!MarkerUtils.hasCustomView(marker)) {
                if (realMarker.infoWindow != null && marker.customCallout != null) {
                    realMarker.hideInfoWindow()
                    showCallout(
                        this,
                        mapParams.mapId,
                        marker,
                        realMarker
                    )
                }
                continue
            }
            refreshMarkerIcon(
                this,
                marker,
                realMarker
            )
        }
    }

    /**
     * The value is clamped to 3..20 and shifted by one, so 18 gives native 19 and 30 gives 21. The
     * current minimum is kept, and the SDK is called only when the value changes.
     */
    override fun setMaxZoom(value: Float) {
        var maxScale = value.let {
            var result = it
            if (result < 3f) {
                result = 3f
            }
            if (result > 20f) {
                result = 20f
            }
            return@let result
        }
        maxScale += 1
        if (baiduMap.maxZoomLevel != maxScale) {
            baiduMap.setMaxAndMinZoomLevel(maxScale, baiduMap.minZoomLevel)
        }
    }

    /**
     * Same steps as setMaxZoom, applied to the lower bound; the current maximum is kept.
     */
    override fun setMinZoom(value: Float) {
        var minScale = value.let {
            var result = it
            if (result < 3f) {
                result = 3f
            }
            if (result > 20f) {
                result = 20f
            }
            return@let result
        }
        minScale += 1
        if (baiduMap.minZoomLevel != minScale) {
            baiduMap.setMaxAndMinZoomLevel(baiduMap.maxZoomLevel, minScale)
        }
    }

    override fun setMyLocationEnabled(value: Boolean) {
        // A detached fragment has no context, so the call does nothing.
        val context = context
                ?: return
        // Without the Baidu location SDK, only an enabling call shows the warning; a disabling
        // call returns quietly.
        if (!isBaiduAvailable()) {
            if (value) {
                Log.e(logTag, "显示当前定位点请先集成百度定位SDK！")
                Toast.makeText(context, "显示当前定位点请先集成百度定位SDK！", Toast.LENGTH_LONG).show()
            }
            return
        }
        if (value) {
            baiduMap.isMyLocationEnabled = true
            // A default icon style is applied only if none is configured, so a custom icon set
            // earlier is kept.
            if (baiduMap.locationConfiguration == null) {
                setMyLocationStyle(null)
            }
            startLocation()
        } else {
            locationClient?.stop()
            locationClient = null
            lastLocation = null
            baiduMap.isMyLocationEnabled = false
        }
    }

    private fun startLocation() {
        // If construction throws, the error is logged and locationClient keeps its previous value;
        // with no earlier client, the setup below is skipped.
        try {
            locationClient = LocationClient(context)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(
                logTag,
                e.toString()
            )
        }
        locationClient?.apply {
            registerLocationListener(object : BDAbstractLocationListener() {
                override fun onReceiveLocation(location: BDLocation?) {
                    // GPS, offline and network fixes update lastLocation and push the position,
                    // accuracy radius and direction to the location layer. Any other type, or a
                    // null location, is only logged.
                    when (location?.locType) {
                        BDLocation.TypeGpsLocation, BDLocation.TypeOffLineLocation, BDLocation.TypeNetWorkLocation -> {
                            lastLocation = LatLng(
                                location!!.latitude,
                                location.longitude
                            )
                            val builder = MyLocationData.Builder()
                            builder.accuracy(location.radius)
                            builder.direction(location.direction)
                            builder.latitude(location.latitude)
                            builder.longitude(location.longitude)
                            val locData = builder.build()
                            baiduMap.setMyLocationData(locData)
                        }
                        else -> {
                            FLog.d(
                                logTag,
                                "located failure! baidu locType:${location?.locType}"
                            )
                        }
                    }
                }

                override fun onLocDiagnosticMessage(locType: Int, diagnosticType: Int, diagnosticMessage: String?) {
                    // Diagnostics are logged for every type except network location.
                    if (locType != BDLocation.TypeNetWorkLocation) {
                        FLog.d(
                            logTag,
                            "located, baidu locType:$locType diagnosticType:$diagnosticType diagnosticMessage:$diagnosticMessage"
                        )
                    }
                }

            })
            // Requests GPS, the configured coordinate type in lower case, a fix every 2000 ms,
            // high-accuracy mode and device direction, then starts the client.
            val option = LocationClientOption()
            option.setOpenGps(true) // 打开gps
            option.setCoorType(
                InitializerUtils.getCoordType(
                    this@BaiduMapFragment.context
                ).lowercase(Locale.getDefault())
            ) // 设置坐标类型
            option.setScanSpan(2000)
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy) // 高精度定位模式
            option.setNeedDeviceDirect(true)
            setLocOption(option)
            start()
        }
    }
}

// 纹理加载完成或失败后在主线程重新绘制折线
class PolylineTextureCallback internal constructor(
    private val fragment: BaiduMapFragment,
    private val polyline: com.syvonix.mop.plugins.maps.map.model.Polyline,
    private val options: PolylineOptions,
    private val mapPolyline: Ref.ObjectRef<BaiduPolyline?>
) : BitmapCallback {

    /**
     * Both outcomes move to the UI thread and do nothing if the fragment has no activity. The
     * holder is read when the block runs, and while it is still null only options receive the
     * textures.
     */
    override fun onLoadSuccess(bitmap: Bitmap) {
        fragment.activity?.runOnUiThread {
            fragment.addPolylineTextures(polyline, options, mapPolyline.element, bitmap = bitmap)
        }
    }

    override fun onLoadFailure() {
        fragment.activity?.runOnUiThread {
            // On failure the polyline is still drawn, with the default arrow image.
            fragment.addPolylineTextures(polyline, options, mapPolyline.element)
        }
    }
}

/**
 * Makes GLSurfaceView draw into a fixed Surface: createWindowSurface ignores the nativeWindow it
 * is given and always targets the stored Surface.
 */
class SurfaceWindowFactory internal constructor(private val surface: Surface) :
    GLSurfaceView.EGLWindowSurfaceFactory {

    override fun createWindowSurface(
        egl: EGL10,
        display: EGLDisplay?,
        config: EGLConfig?,
        nativeWindow: Any?
    ): EGLSurface? {
        var eglSurface: EGLSurface? = null
        try {
            eglSurface = egl.eglCreateWindowSurface(display, config, surface, null)
        } catch (e: IllegalArgumentException) {
            // 创建失败时返回 null
        }
        return eglSurface
    }

    override fun destroySurface(egl: EGL10?, display: EGLDisplay?, surface: EGLSurface?) {
        // A null EGL object skips the destroy call.
        egl?.eglDestroySurface(display, surface)
    }
}

// lazy 初始化使用的工厂
internal object CircleListFactory : () -> MutableList<BaiduCircle> {
    override fun invoke(): ArrayList<BaiduCircle> {
        return ArrayList()
    }
}

/**
 * Each call to a factory returns a new, empty list, so two holders never share one.
 */
internal object MarkerListFactory : () -> MutableList<com.syvonix.mop.plugins.maps.map.model.Marker> {
    override fun invoke(): ArrayList<com.syvonix.mop.plugins.maps.map.model.Marker> {
        return ArrayList()
    }
}

internal object BaiduMarkerListFactory : () -> MutableList<Marker> {
    override fun invoke(): ArrayList<Marker> {
        return ArrayList()
    }
}

internal object PolylineListFactory : () -> MutableList<BaiduPolyline> {
    override fun invoke(): ArrayList<BaiduPolyline> {
        return ArrayList()
    }
}

internal object PolygonListFactory : () -> MutableList<BaiduPolygon> {
    override fun invoke(): ArrayList<BaiduPolygon> {
        return ArrayList()
    }
}

internal object LongListFactory : () -> MutableList<Long> {
    override fun invoke(): ArrayList<Long> {
        return ArrayList()
    }
}

internal object HandlerFactory : () -> Handler {
    /**
     * Handler() binds to the looper of the thread that invokes this, so that thread must have one.
     */
    override fun invoke(): Handler {
        return Handler()
    }
}
