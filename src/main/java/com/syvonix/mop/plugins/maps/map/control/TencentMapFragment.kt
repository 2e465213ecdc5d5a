/*
 * Runs the page's map inside a Tencent SupportMapFragment. create() builds the SDK camera and
 * gesture options from MapParams and stores the params in the arguments; onViewCreated then
 * applies settings, overlays and listeners from them. Non-clustered markers, polylines, polygons
 * and circles are kept in per-fragment lists, so a set call with clear can remove what it added
 * earlier; joinCluster markers go to the ClusterManager instead. Until the SDK reports the map
 * loaded, the page's first markers stay in mapParams.markers, and markers added by the API wait
 * beside them and are merged at load. SDK taps, camera moves and cluster events go to
 * MapEventReporter under mapParams.mapId.
 */
package com.syvonix.mop.plugins.maps.map.control

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.View
import android.webkit.URLUtil
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.IMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.TencentClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.marker2.addMarker
import com.syvonix.mop.plugins.maps.map.marker2.refreshMarkerIcon
import com.syvonix.mop.plugins.maps.map.model.Circle as MapCircle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon as MapPolygon
import com.syvonix.mop.plugins.maps.map.model.Polyline as MapPolyline
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.options.applyLevelAndZIndex
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.util.normalizeDegrees
import com.syvonix.mop.plugins.maps.map.util.parseColor
import com.syvonix.mop.plugins.maps.map.util.toTencentModelMarker
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.TencentMapOptions
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Circle
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import com.tencent.tencentmap.mapsdk.maps.model.Polygon
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.Polyline
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TencentMarker
import kotlin.jvm.internal.Ref

/** The page's `<map>` drawn by the Tencent map SDK. */
internal class TencentMapFragment : SupportMapFragment(), IMapFragment {
    override val logTag = "TencentMapFragment"
    /**
     * Read from the "params" argument that create() puts there; a fragment not built by create()
     * throws on first read.
     */
    override val mapParams by lazy { arguments!!.getParcelable<MapParams>("params")!! }
    /**
     * Built with no api name and no callback; requireActivity means the first read must happen
     * while the fragment is attached.
     */
    override val mapContext by lazy { TencentMapApi(requireActivity(), mapParams.mapId, this, null, null) }

    /** Found from the view hierarchy once the map's view is on the applet screen, then kept. */
    override var host: Host? = null
        get() {
            // A null result is not cached, so each read retries until the view exists and a host
            // is found.
            if (field == null) field = view?.findHostFromParent()
            return field
        }
    /**
     * Assigned in initMap; setMarkers reads it unchecked, so initMap must run first. release
     * checks whether it was ever set.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, TencentMarker, MarkerOptions>
    override var lastLocation: LatLng? = null
    override var customCallouts: List<CustomCalloutCoverParams>? = null
    /**
     * Set to true only by the map-loaded callback in applyMapSettings.
     */
    override var isMapLoaded = false
    override var pendingOverlayCovers: List<IMapFragment.MapOverlayCover>? = null
    override var lastUpdate = 0L
    override var isInteractive = false
    /**
     * When true, a cluster tap also zooms the camera to fit the cluster's items.
     */
    override var isZoomToCluster = true
    /**
     * Only SDK markers added directly by setMarkers; clustered markers are held by clusterManager.
     */
    override val markers get() = tencentMarkerList
    override val polylines get() = polylineList
    override val circles get() = circleList
    override val polygons get() = polygonList
    /**
     * Markers given to setMarkers while the page's first markers are still held; they are merged
     * in, and the list cleared, when the map loads.
     */
    override val waitingAddMarkersFromApi by lazy { mutableListOf<Marker?>() }
    /**
     * Ids in this list are dropped from the merged markers at load, and then the list is cleared.
     */
    override val waitingRemoveMarkersFromApi get() = waitingRemoveMarkerIds
    /**
     * release removes every pending callback and message from this handler.
     */
    override val handler get() = mainHandler

    private val markerList: MutableList<Marker> by lazy(EmptyMarkerListFactory)
    private val tencentMarkerList: MutableList<TencentMarker> by lazy(EmptyTencentMarkerListFactory)
    private val polylineList: MutableList<Polyline> by lazy(EmptyPolylineListFactory)
    private val polygonList: MutableList<Polygon> by lazy(EmptyPolygonListFactory)
    private val circleList: MutableList<Circle> by lazy(EmptyCircleListFactory)

    /**
     * Handler() binds to the Looper of the thread that first reads this property.
     */
    private val mainHandler: Handler by lazy(HandlerFactory)
    private val waitingRemoveMarkerIds: MutableList<Long> by lazy(EmptyLongListFactory)

    /**
     * 获取用户当前位置的经纬度
     */
    fun getUserLocation(): LatLng? {
        // The map's my-location, while its layer is on.
        return lastLocation
    }

    /**
     * 当前位置的显示样式
     */
    fun getLocationStyle(): MyLocationStyle {
        // One style for the map, so an icon set once is kept.
        return myLocationStyle
    }

    /**
     * Created once with the bundled icon; setMyLocationEnabled(true) applies it, and TencentMapApi
     * swaps its icon.
     */
    private val myLocationStyle by lazy {
        MyLocationStyle().icon(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_location_marker))
    }

    /**
     * 加载折线箭头图标，失败时使用默认图标
     */
    inner class PolylineIconCallback(private val options: PolylineOptions, private val ref: Ref.ObjectRef<Polyline?>) : BitmapCallback {
        /**
         * The SDK calls are posted to the UI thread and skipped when the fragment has no activity.
         * If this runs before addPolyline returns, ref.element is still null, and the updated
         * options are used when the polyline is added.
         */
        override fun onLoadSuccess(bitmap: Bitmap) {
            activity?.runOnUiThread {
                options.arrowTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
                ref.element?.setPolylineOptions(options)
            }
        }

        /**
         * A failed download falls back to the same bundled footprint texture used when no arrow
         * icon is given.
         */
        override fun onLoadFailure() {
            activity?.runOnUiThread {
                options.arrowTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print_tencent))
                ref.element?.setPolylineOptions(options)
            }
        }
    }

    /**
     * Returns 0 before the map exists; otherwise returns the camera bearing after
     * normalizeDegrees.
     */
    override fun getBearing(): Float = if (!isMapReady()) 0f else map.cameraPosition.bearing.normalizeDegrees()

    override fun setTrafficEnabled(enabled: Boolean) {
        map.isTrafficEnabled = enabled
    }

    override fun setLogoPosition(position: Int) {
        map.uiSettings.setLogoPosition(position)
    }

    override fun setBuildingsVisible(visible: Boolean) = map.setBuildingEnable(visible)

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isRotateGesturesEnabled = enabled
    }

    override fun setScrollGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isScrollGesturesEnabled = enabled
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isZoomGesturesEnabled = enabled
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        map.uiSettings.isTiltGesturesEnabled = enabled
    }

    override fun setCompassEnabled(enabled: Boolean) {
        map.uiSettings.isCompassEnabled = enabled
    }

    override fun setScaleControlsEnabled(enabled: Boolean) {
        map.uiSettings.isScaleViewEnabled = enabled
    }

    override fun setMapTextVisible(visible: Boolean) = map.setPoisEnabled(visible)

    override fun isMapReady() = map != null

    override fun requestFrame() {}

    override fun setSatelliteEnabled(enabled: Boolean) {
        map.mapType = if (enabled) TencentMap.MAP_TYPE_SATELLITE else TencentMap.MAP_TYPE_NORMAL
    }

    /**
     * Clamped to 3..20 and then truncated, so 3.7 gives 3 and 25 gives 20; setMaxZoom does the
     * same.
     */
    override fun setMinZoom(zoom: Float) = map.setMinZoomLevel(zoom.coerceIn(3f, 20f).toInt())

    override fun setMaxZoom(zoom: Float) = map.setMaxZoomLevel(zoom.coerceIn(3f, 20f).toInt())

    /** What is not given stays as the camera has it; all goes out as one animation. */
    override fun syncCamera(longitude: Double?, latitude: Double?, zoom: Float?, rotate: Float?, skew: Float?) {
        // With nothing given, no camera work is scheduled.
        if (longitude == null && latitude == null && zoom == null && rotate == null && skew == null) return
        runAfterUpdate {
            val camera = map.cameraPosition
            // Each missing coordinate comes from the current target; for example, only latitude 30
            // keeps the current longitude.
            val target = TencentLatLng(latitude ?: camera.target.latitude, longitude ?: camera.target.longitude)
            // Unlike setMinZoom, a zoom here is clamped to 3..20 but not truncated, so 15.5 stays
            // 15.5; skew is passed as given.
            val position = CameraPosition(target, zoom?.coerceIn(3f, 20f) ?: camera.zoom, skew ?: camera.tilt, rotate?.normalizeDegrees() ?: camera.bearing)
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 400, null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Settings, overlays and listeners are applied from mapParams once the view exists.
        applyMapSettings()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the location listener and lastLocation; this returns early if context or map is
        // already gone.
        setMyLocationEnabled(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    override fun release() {
        // A null token removes all of the handler's callbacks and messages.
        handler.removeCallbacksAndMessages(null)
        if (this::clusterManager.isInitialized) clusterManager.destroy()
    }

    override fun initMap() {
        // Created before the listeners below are attached to it.
        clusterManager = TencentClusterManager(this)
        super.initMap()
        clusterManager.setOnMarkerClickListener(object : ClusterManager.OnClusterMarkerClickListener<TencentMarker> {
            override fun onClusterMarkerClick(marker: TencentMarker): Boolean {
                // The my-location marker carries no model: a tap on it is a tap on the anchor point.
                if (marker.toTencentModelMarker() == null) {
                    // The anchor-point tap reports longitude before latitude, taken from the
                    // marker's position.
                    marker.position.apply { MapEventReporter.notifyOnAnchorPointTap(host, mapParams.mapId, longitude, latitude) }
                } else {
                    updateCallout(marker)
                }
                return true
            }
        })
        clusterManager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<TencentMarker> {
            override fun onClusterItemClick(marker: TencentMarker): Boolean {
                updateCallout(marker)
                return true
            }
        })
        clusterManager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<TencentMarker, MyClusterItem> {
            override fun onClusterClick(marker: TencentMarker, cluster: Cluster<MyClusterItem>): Boolean {
                if (isZoomToCluster) onClusterExpand(cluster)
                // The cluster marker's hashCode serves as its id, and the item ids come from each
                // item's model.
                MapEventReporter.notifyOnMarkerClusterClick(host, mapParams.mapId, marker.hashCode().toLong(), cluster.position, cluster.items.map { it.model.id })
                return true
            }
        })
        clusterManager.setOnInfoWindowClickListener { marker ->
            MapEventReporter.notifyOnCalloutTap(host, mapParams.mapId, MarkerUtils.getMarkerId(marker))
        }
        clusterManager.setClusterIndexListener { index, cluster ->
            MapEventReporter.notifyOnMarkerClusterCreate(host, mapParams.mapId, index, cluster.position, cluster.items.map { it.model.id })
        }
    }

    /** A tap shows the marker's callout (or hides it, unless it always shows), and is told to the page. */
    private fun updateCallout(marker: TencentMarker) {
        // A marker with no model gets neither a callout change nor a tap event.
        val model = marker.toTencentModelMarker() ?: return
        if (!MarkerUtils.hasCustomView(model)) {
            // display is taken from customCallout first, otherwise from callout, and must equal
            // "ALWAYS" exactly.
            val always = (model.customCallout?.display ?: model.callout?.display) == "ALWAYS"
            // For example, a shown callout with display "ALWAYS" stays shown on a second tap,
            // while any other display hides it.
            if (marker.isInfoWindowShown && !always) {
                marker.hideInfoWindow()
            } else if (!marker.isInfoWindowShown && (model.customCallout != null || model.callout != null || model.title != null)) {
                marker.showInfoWindow()
            }
        }
        // The tap is reported for every marker that has a model, including custom-view markers
        // whose callout is not toggled here.
        MapEventReporter.notifyOnMarkerTap(host, mapParams.mapId, model.id)
    }

    override fun onClusterExpand(cluster: Cluster<MyClusterItem>) {
        runAfterUpdate {
            val builder = LatLngBounds.Builder()
            // Bounds grow to include every item in the cluster, and the camera fits them with
            // dip(20) padding over 400 ms.
            cluster.items.forEach { builder.include(TencentLatLng(it.position.latitude, it.position.longitude)) }
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), requireContext().dip(20)), 400, null)
        }
    }

    override fun applyMapSettings() {
        super.applyMapSettings()
        val setting = mapParams.setting
        // The defaults match the 3..20 clamp, so with no scales given the full range is allowed.
        setMinZoom(mapParams.minScale ?: 3f)
        setMaxZoom(mapParams.maxScale ?: 20f)
        // For each flag a value in setting wins over the top-level value, which wins over the
        // default; for example, setting.showCompass null with showCompass true turns the compass
        // on.
        map.isTrafficEnabled = setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.setBuildingEnable(mapParams.enableBuilding ?: true)
        map.uiSettings.isCompassEnabled = setting?.showCompass ?: mapParams.showCompass ?: false
        map.uiSettings.isScaleViewEnabled = setting?.showScale ?: mapParams.showScale ?: false
        setSatelliteEnabled(setting?.enableSatellite ?: mapParams.enableSatellite ?: false)
        map.setPoisEnabled(mapParams.enablePoi ?: true)
        setMyLocationEnabled(setting?.showLocation ?: mapParams.showLocation ?: false)
        // Overlays are added with clear = true, so running this again replaces them instead of
        // adding duplicates.
        mapParams.circles?.let { setCircles(it, true) }
        mapParams.polygons?.let { setPolygons(it, true) }
        mapParams.polyline?.let { setPolylines(it, true) }
        // Fits the camera to the page's points with the default padding and no callback.
        mapParams.includePoints?.run { mapContext.includePoints(this) }
        // The page's first markers wait for the map to load, with those added and removed meanwhile.
        map.setOnMapLoadedCallback {
            isMapLoaded = true
            // mapParams.markers is non-null only while the first markers are held; it is set to
            // null first, so the setMarkers call below adds directly instead of queuing again.
            mapParams.markers?.run {
                mapParams.markers = null
                // For example, first markers ids 1 and 2, waiting adds id 3 and waiting removes 2
                // give markers 1 and 3; null entries are dropped.
                val adds = (this + waitingAddMarkersFromApi).filter { it != null && !waitingRemoveMarkersFromApi.contains(it.id) }
                waitingAddMarkersFromApi.clear()
                waitingRemoveMarkersFromApi.clear()
                setMarkers(adds, true)
            }
            // Reported on every map-loaded callback, whether or not there were markers to add.
            MapEventReporter.notifyOnUpdated(host, mapParams.mapId)
        }
        map.setOnMapClickListener { MapEventReporter.notifyOnTap(host, mapParams.mapId, it.longitude, it.latitude) }
        map.setOnCameraChangeListener(object : TencentMap.OnCameraChangeListener {
            // Lets only the first camera change of a move send a begin event;
            // onCameraChangeFinished re-arms it.
            private var reportOnce = true
            override fun onCameraChange(position: CameraPosition) {
                if (reportOnce) {
                    reportOnce = false
                    MapEventReporter.notifyOnRegionChange(host, mapParams.mapId, true)
                }
            }

            override fun onCameraChangeFinished(position: CameraPosition) {
                reportOnce = true
                // The end event carries the camera values and the visible corners at the moment
                // the move finishes, and the clusters are recomputed after it.
                val bounds = map.projection.visibleRegion.latLngBounds
                MapEventReporter.notifyOnRegionChange(host, mapParams.mapId,
                    begin = false, causedBy = null, rotate = position.bearing, skew = position.tilt, scale = position.zoom,
                    centerLongitude = position.target.longitude, centerLatitude = position.target.latitude,
                    southwestLongitude = bounds.southwest.longitude, southwestLatitude = bounds.southwest.latitude,
                    northeastLongitude = bounds.northeast.longitude, northeastLatitude = bounds.northeast.latitude)
                clusterManager.onCameraChanged()
            }
        })
    }

    override fun buildOptions(params: MapParams): TencentMapOptions {
        val setting = params.setting
        // latitude and longitude must be present or this throws; the zoom defaults to 16 and skew
        // and rotate default to 0.
        val camera = CameraPosition(TencentLatLng(params.latitude!!, params.longitude!!), params.scale ?: 16f,
            setting?.skew ?: params.skew ?: 0f, (setting?.rotate ?: params.rotate ?: 0f).normalizeDegrees())
        // Gesture flags follow the same setting-over-params order; zoom and scroll default to on,
        // tilt and rotate to off.
        return TencentMapOptions().camera(camera)
            .tiltGesturesEnabled(setting?.enableOverlooking ?: params.enableOverlooking ?: false)
            .zoomGesturesEnabled(setting?.enableZoom ?: params.enableZoom ?: true)
            .scrollGesturesEnabled(setting?.enableScroll ?: params.enableScroll ?: true)
            .rotateGesturesEnabled(setting?.enableRotate ?: params.enableRotate ?: false)
    }

    override fun setMyLocationEnabled(enabled: Boolean) {
        // Does nothing until the fragment has a context and the map exists.
        if (context == null || map == null) return
        if (enabled) {
            // lastLocation follows every location fix while the layer is on.
            map.setOnMyLocationChangeListener { lastLocation = LatLng(it.latitude, it.longitude) }
            map.setMyLocationStyle(myLocationStyle)
        } else {
            // Cleared so that getUserLocation reports no location once the layer is off.
            lastLocation = null
            map.setOnMyLocationChangeListener(null)
        }
        map.isMyLocationEnabled = enabled
    }

    /** Before the map has loaded (the page's markers still held), markers wait with them. */
    override fun setMarkers(markers: List<Marker?>, clear: Boolean) {
        // Removes the directly added SDK markers; the cluster items are cleared and re-clustered
        // only if there were any.
        if (clear) {
            mapParams.markers = null
            this.markers.forEach { it.remove() }
            this.markers.clear()
            if (clusterManager.strategy.items.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.scheduleCluster()
            }
        }
        // An empty list with clear = true only clears.
        if (markers.isEmpty()) return
        // Reached only with clear = false, since clear sets mapParams.markers to null.
        if (mapParams.markers != null) {
            waitingAddMarkersFromApi.addAll(markers)
            return
        }
        // Null entries are dropped from both groups; each direct marker goes through
        // removeExistingMarkers before addMarker adds it to the map and the list.
        val clustered = markers.filter { it != null && it.joinCluster }
        markers.filterNotNull().filter { !it.joinCluster }.forEach {
            removeExistingMarkers(listOf(it))
            this.markers.add(addMarker(this, it))
        }
        if (clustered.isNotEmpty()) addClusterMarkers(clustered)
    }

    override fun removeMarker(marker: Any) {
        (marker as TencentMarker).remove()
        markers.remove(marker)
    }

    override fun refreshMarkerCallouts(params: List<CustomCalloutCoverParams>) {
        super.refreshMarkerCallouts(params)
        (markers + clusterManager.dataSource.markers).forEach {
            val model = it.toTencentModelMarker() ?: return@forEach
            if (MarkerUtils.hasCustomView(model)) {
                refreshMarkerIcon(this, model, it)
            } else if (it.isInfoWindowShown && model.customCallout != null) {
                it.hideInfoWindow()
                it.showInfoWindow()
            }
        }
    }

    override fun setPolylines(polyline: List<MapPolyline?>, clear: Boolean) {
        if (clear) {
            polylines.forEach { it.remove() }
            polylines.clear()
        }
        for (source in polyline) {
            val points = source?.points ?: continue
            // The color defaults to opaque 0xFF333333, and the width defaults to 3 with negatives
            // raised to 0 before dip converts it.
            val options = PolylineOptions().addAll(points.map { TencentLatLng(it.latitude, it.longitude) })
                .color(parseColor(source.color, 0xFF333333))
                .width(requireContext().dip(maxOf(source.width ?: 3f, 0f)).toFloat())
                .applyLevelAndZIndex(source.zIndex?.toInt(), source.level)
            if (source.dottedLine) options.lineType(PolylineOptions.LineType.LINE_TYPE_DOTTEDLINE)
            // Each color gets its own index, so three colors pass the indexes [0, 1, 2].
            source.colorList?.let { colors ->
                options.colors(colors.map { parseColor(it, 0xFF333333) }.toIntArray(), IntArray(colors.size) { it })
            }
            // The arrow texture comes from the network (PolylineIconCallback), the applet's files or the bundled drawable.
            val ref = Ref.ObjectRef<Polyline?>()
            if (source.arrowLine) {
                options.arrow(true)
                val path = source.arrowIconPath
                // A file path is looked up only when it is non-empty and not a network URL.
                val localPath = if (!path.isNullOrEmpty() && !URLUtil.isNetworkUrl(path)) host?.appConfig?.getLocalFileAbsolutePath(requireContext(), path) else null
                when {
                    // The network image arrives later through PolylineIconCallback; a local file
                    // is decoded at once.
                    URLUtil.isNetworkUrl(path) -> ImageLoader.get(context).load(path, PolylineIconCallback(options, ref))
                    !localPath.isNullOrEmpty() -> options.arrowTexture(BitmapDescriptorFactory.fromBitmap(android.graphics.BitmapFactory.decodeFile(localPath)))
                    else -> options.arrowTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print_tencent))
                }
            }
            // ref is filled after the polyline is added, so an icon that loads later can update
            // the polyline.
            ref.element = map.addPolyline(options)
            polylines.add(ref.element!!)
        }
    }

    override fun setPolygons(polygons: List<MapPolygon?>, clear: Boolean) {
        if (clear) {
            this.polygons.forEach { it.remove() }
            this.polygons.clear()
        }
        for (source in polygons) {
            val points = source?.points ?: continue
            // Null polygons and polygons without points are skipped; the stroke defaults to 3 and
            // 0xFF333333, and the fill defaults to fully transparent.
            val options = PolygonOptions().addAll(points.map { TencentLatLng(it.latitude, it.longitude) })
                .strokeWidth(requireContext().dip(maxOf(source.strokeWidth ?: 3f, 0f)).toFloat())
                .strokeColor(parseColor(source.strokeColor, 0xFF333333))
                .fillColor(parseColor(source.fillColor, 0x00000000))
                .applyLevelAndZIndex(source.zIndex?.toInt(), source.level)
            this.polygons.add(map.addPolygon(options))
        }
    }

    override fun setCircles(circles: List<MapCircle?>, clear: Boolean) {
        if (clear) {
            this.circles.forEach { it.remove() }
            this.circles.clear()
        }
        for (source in circles) {
            if (source == null) continue
            // Null circles are skipped; the radius is passed unchanged, and the stroke and fill
            // use the same defaults as polygons.
            val options = CircleOptions().center(TencentLatLng(source.latitude, source.longitude))
                .radius(source.radius)
                .strokeWidth(requireContext().dip(maxOf(source.strokeWidth ?: 3f, 0f)).toFloat())
                .strokeColor(parseColor(source.color, 0xFF333333))
                .fillColor(parseColor(source.fillColor, 0x00000000))
                .applyLevelAndZIndex(source.zIndex?.toInt(), source.level)
            this.circles.add(map.addCircle(options))
        }
    }

    companion object {
        /** The page's map: the Tencent SDK is told the user's privacy consent first. The map would draw into surface where the host gives one; this SDK's map draws in its own view. */
        fun create(context: Context, params: MapParams, surface: Surface?): TencentMapFragment {
            // Consent is passed to the SDK on every create, before the fragment exists.
            TencentMapInitializer.setAgreePrivacy(InitializerUtils.getTencentMapAgreePrivacy(context))
            val fragment = TencentMapFragment()
            // buildOptions reads only its argument, so it can run before this fragment has
            // arguments; the SDK's options bundle is reused and the params are added to it.
            val arguments = newInstance(fragment.buildOptions(params)).arguments!!
            arguments.putParcelable("params", params)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Each of these objects is a lazy initializer that returns a new empty list (or a new
         * Handler) on its single call.
         */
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
