/*
 * Embeds an AMap map in a texture-backed map fragment and implements the IMapFragment contract on
 * top of it: it turns MapParams into initial camera options, map settings, overlays and markers,
 * and reports user interaction through MapEventReporter. The companion create() applies the
 * privacy flags, builds AMapOptions with buildOptions and stores the params in the fragment
 * arguments. Once the view exists, applyMapSettings configures the map and installs its listeners,
 * while initMap creates the cluster manager and its click handlers. Markers that arrive before the
 * map has loaded are queued and merged in the map-loaded listener. Polylines, polygons, circles
 * and plain markers are tracked in lists so that a later call with clear set can remove them.
 */
package com.syvonix.mop.plugins.maps.map.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import androidx.core.content.ContextCompat
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureSupportMapFragment
import com.amap.api.maps.model.AMapPara
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.Circle as AMapCircle
import com.amap.api.maps.model.LatLng as AMapLatLng
import com.amap.api.maps.model.Polygon as AMapPolygon
import com.amap.api.maps.model.Polyline as AMapPolyline
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.map.IMapFragment
import com.syvonix.mop.plugins.maps.map.fragment.overlay.ext.applyZIndex
import com.syvonix.mop.plugins.maps.map.cluster.AMapClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.util.getModelMarker
import com.syvonix.mop.plugins.maps.map.util.normalizeDegrees
import com.syvonix.mop.plugins.maps.map.util.parseColor
import com.syvonix.mop.plugins.maps.map.marker2.addMarker
import com.syvonix.mop.plugins.maps.map.marker2.refreshMarkerIcon
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.model.Marker as MapMarker

class AMapFragment : TextureSupportMapFragment(), IMapFragment {
    override val logTag = "AMapFragment"
    /**
     * Read from the arguments bundle that create() fills under "params". The !! throws if the
     * fragment was built without them, and lazy defers the read until first use.
     */
    override val mapParams by lazy { arguments.getParcelable<MapParams>("params")!! }
    /**
     * Built on first use from the current activity, the map id and this fragment.
     */
    override val mapContext by lazy { AMapOperations(activity, mapParams.mapId, this, null, null) }

    /**
     * The getter caches the host. While the field is null, it searches up from the fragment's view
     * and stores any host it finds. It returns null if there is no view yet or no host is found,
     * and it tries again on the next access.
     */
    override var host: Host? = null
        get() {
            var canonical = field
            if (canonical == null) {
                canonical = view?.findHostFromParent()
                if (canonical != null) {
                    host = canonical
                }
            }
            return canonical
        }
    /**
     * Assigned in initMap. release checks isInitialized so that a fragment destroyed before
     * initMap does not throw here.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
    override var lastLocation: LatLng? = null
    override var customCallouts: List<CustomCalloutCoverParams>? = null
    override var isMapLoaded = false
    /**
     * Markers passed to setMarkers while the initial markers in mapParams are still pending. They
     * are merged with those markers when the map loads.
     */
    override var pendingOverlayCovers: List<IMapFragment.MapOverlayCover>? = null
    override var lastUpdate = 0L
    override var isInteractive = false

    override var isZoomToCluster: Boolean = true

    override val markers by lazy { mutableListOf<Marker>() }
    override val polylines by lazy { mutableListOf<AMapPolyline>() }
    override val circles by lazy { mutableListOf<AMapCircle>() }
    override val polygons by lazy { mutableListOf<AMapPolygon>() }
    override val waitingAddMarkersFromApi by lazy { mutableListOf<MapMarker?>() }
    /**
     * Marker ids in this list are filtered out of the load-time merge, and the list is cleared
     * afterwards.
     */
    override val waitingRemoveMarkersFromApi by lazy { mutableListOf<Long>() }

    /**
     * Kept as a Lazy so release can check isInitialized and avoid creating a Handler only to clear
     * it. Handler() binds to the looper of the thread that first touches it.
     */
    private val handlerLazy = lazy { Handler() }
    override val handler by handlerLazy

    /**
     * Built the first time location display is enabled. It reads the context and activity
     * resources, so it needs an attached fragment. A stroke width of 0 and a stroke color of 0
     * remove the accuracy circle's outline, leaving only its fill color.
     */
    private val myLocationStyleLazy = lazy {
        MyLocationStyle().apply {
            interval(2000)
            myLocationType(5)
            strokeWidth(0f)
            strokeColor(0)
            radiusFillColor(ContextCompat.getColor(context, R.color.fin_mop_plugins_color_location_radius_fill))
            myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_location_marker)))
        }
    }
    val myLocationStyle by myLocationStyleLazy

    /**
     * Returns 0 before the map exists. Otherwise it returns the camera bearing passed through
     * normalizeDegrees.
     */
    override fun getBearing(): Float = if (!isMapReady()) 0f else map.cameraPosition.bearing.normalizeDegrees()

    /**
     * This setter, like the gesture and control setters below, writes only when the value differs
     * from the current one, so repeated calls cost nothing.
     */
    override fun setTrafficEnabled(enabled: Boolean) {
        if (map.isTrafficEnabled != enabled) {
            map.isTrafficEnabled = enabled
        }
    }

    /**
     * Only 0, 1 and 2 are applied, each passed through unchanged. Any other value leaves the logo
     * position as it is.
     */
    override fun setLogoPosition(position: Int) {
        when (position) {
            0 -> {
                map.uiSettings.logoPosition = 0
            }
            1 -> {
                map.uiSettings.logoPosition = 1
            }
            2 -> {
                map.uiSettings.logoPosition = 2
            }
        }
    }

    override fun setBuildingsVisible(visible: Boolean) {
        map.showBuildings(visible)
    }

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isRotateGesturesEnabled != enabled) {
            map.uiSettings.isRotateGesturesEnabled = enabled
        }
    }

    override fun setScrollGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isScrollGesturesEnabled != enabled) {
            map.uiSettings.isScrollGesturesEnabled = enabled
        }
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isZoomGesturesEnabled != enabled) {
            map.uiSettings.isZoomGesturesEnabled = enabled
        }
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isTiltGesturesEnabled != enabled) {
            map.uiSettings.isTiltGesturesEnabled = enabled
        }
    }

    override fun setCompassEnabled(enabled: Boolean) {
        if (map.uiSettings.isCompassEnabled != enabled) {
            map.uiSettings.isCompassEnabled = enabled
        }
    }

    override fun setScaleControlsEnabled(enabled: Boolean) {
        if (map.uiSettings.isScaleControlsEnabled != enabled) {
            map.uiSettings.isScaleControlsEnabled = enabled
        }
    }

    override fun setMapTextVisible(visible: Boolean) {
        map.showMapText(visible)
    }

    override fun isMapReady(): Boolean {
        return map != null
    }

    override fun requestFrame() {
        map.runOnDrawFrame()
    }

    override fun setSatelliteEnabled(enabled: Boolean) {
        val mapType = if (enabled) AMap.MAP_TYPE_SATELLITE else AMap.MAP_TYPE_NORMAL
        if (map.mapType != mapType) {
            map.mapType = mapType
        }
    }

    /**
     * The zoom is clamped to the range 3 to 20, for example 1.5 becomes 3 and 25 becomes 20, and
     * it is written only if it changed. setMaxZoom below applies the same clamp.
     */
    override fun setMinZoom(zoom: Float) {
        var min = zoom
        if (min < 3f) min = 3f
        if (min > 20f) min = 20f
        if (map.minZoomLevel != min)
            map.minZoomLevel = min
    }

    override fun setMaxZoom(zoom: Float) {
        var max = zoom
        if (max < 3f) max = 3f
        if (max > 20f) max = 20f
        if (map.maxZoomLevel != max)
            map.maxZoomLevel = max
    }

    /**
     * Pending handler work and the cluster manager are torn down after the framework's own
     * destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    /**
     * Location updates stop together with the view. setMyLocationEnabled returns without doing
     * anything if the context is already gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setMyLocationEnabled(false)
    }

    /**
     * Runs once the view exists: the logo position is set through the no-argument overload, then
     * the map settings and listeners are applied.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setLogoPosition()
        applyMapSettings()
    }

    /**
     * A null argument means "leave unchanged". Depending on which values are given, the camera
     * changes are queued through runAfterUpdate either as one combined update or as separate
     * updates.
     */
    override fun syncCamera(
        longitude: Double?,
        latitude: Double?,
        zoom: Float?,
        rotate: Float?,
        skew: Float?
    ) {
        val hasLatLng = latitude != null || longitude != null
        val hasZoom = zoom != null
        val hasRotate = rotate != null
        val hasSkew = skew != null
        // Returns without queuing anything if all five values are null.
        if (!hasLatLng && !hasZoom && !hasRotate && !hasSkew) {
            return
        }
        val normalizedRotate = rotate?.normalizeDegrees()
        // The zoom is clamped to 3 to 20, for example 25 becomes 20. The rotation is normalized
        // with normalizeDegrees.
        val clampedZoom = zoom?.let { it.coerceAtLeast(3f).coerceAtMost(20f) }
        // Only logs. Execution continues, and the missing coordinate is filled from the current
        // camera target.
        if (latitude != null && longitude == null
                || latitude == null && longitude != null) {
            Log.e("AMapFragment", "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude")
        }
        // When all four values are present, one animated CameraPosition update of 400 ms moves
        // position, zoom, tilt and bearing together.
        if (hasLatLng && hasZoom && hasRotate && hasSkew) {
            runAfterUpdate {
                // Lazy so the camera target is read only when one of the coordinates is missing.
                val center = lazy { map.cameraPosition.target }
                val newLat = latitude ?: center.value.latitude
                val newLng = longitude ?: center.value.longitude
                val update = CameraUpdateFactory
                        .newCameraPosition(CameraPosition(AMapLatLng(newLat, newLng), clampedZoom!!, skew!!, normalizedRotate!!))
                map.animateCamera(update, 400, null)
            }
            return
        }
        // Both flags are set together when position and zoom have been combined into one
        // newLatLngZoom update. They stop the position-only and zoom-only branches from queuing
        // those changes again.
        var isLatLngOrZoom = false
        var isZoom = false
        if (hasLatLng && hasZoom) {
            runAfterUpdate {
                val center = lazy { map.cameraPosition.target }
                val newLat = latitude ?: center.value.latitude
                val newLng = longitude ?: center.value.longitude
                val update = CameraUpdateFactory.newLatLngZoom(AMapLatLng(newLat, newLng), clampedZoom!!)
                map.animateCamera(update, 400, null)
            }
            isLatLngOrZoom = true
            isZoom = true
        }
        if (hasLatLng && !isLatLngOrZoom) {
            // A position-only change is applied instantly with moveCamera rather than animated,
            // and false is passed to runAfterUpdate. Example: latitude, longitude and rotate
            // without zoom gives an instant move followed by a separate 400 ms bearing animation.
            runAfterUpdate(false) {
                val center = lazy { map.cameraPosition.target }
                val newLat = latitude ?: center.value.latitude
                val newLng = longitude ?: center.value.longitude
                val update = CameraUpdateFactory.changeLatLng(AMapLatLng(newLat, newLng))
                map.moveCamera(update)
            }
        }
        if (hasZoom && !isZoom) {
            runAfterUpdate {
                val update = CameraUpdateFactory.zoomTo(clampedZoom!!)
                map.animateCamera(update, 400, null)
            }
        }
        if (hasRotate) {
            runAfterUpdate {
                val update = CameraUpdateFactory.changeBearing(normalizedRotate!!)
                map.animateCamera(update, 400, null)
            }
        }
        if (hasSkew) {
            runAfterUpdate {
                val update = CameraUpdateFactory.changeTilt(skew!!)
                map.animateCamera(update, 400, null)
            }
        }
    }

    /**
     * Pending handler callbacks are removed and the cluster manager is destroyed, each only if it
     * was ever created, before the superclass release runs.
     */
    override fun release() {
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        if (this::clusterManager.isInitialized) {
            clusterManager.destroy()
        }
        super.release()
    }

    /**
     * The cluster manager is assigned before super.initMap runs, and all click listeners are
     * registered on it afterwards.
     */
    override fun initMap() {
        clusterManager = AMapClusterManager(this)
        super.initMap()
        // A marker whose first icon equals the my-location style's icon counts as the location
        // marker. For it the code reports an anchor-point tap and skips callout handling. Every
        // other marker toggles its callout. The click is always consumed.
        clusterManager.setOnMarkerClickListener(object : ClusterManager.OnClusterMarkerClickListener<Marker> {
            override fun onClusterMarkerClick(marker: Marker): Boolean {
                var hasClick = true
                val myIcon = map.myLocationStyle?.myLocationIcon
                if (myIcon != null) {
                    val icon = marker.icons.firstOrNull()
                    if (icon == myIcon) {
                        marker.options.position.apply {
                            MapEventReporter.notifyOnAnchorPointTap(host, mapParams.mapId, longitude, latitude)
                        }
                        hasClick = false
                        FLog.d("AMapFragment", "点击我的位置marker")
                    }
                }
                if (hasClick) {
                    FLog.d("AMapFragment", "点击不参与聚合的marker")
                    updateCallout(marker)
                }
                return true
            }
        })
        clusterManager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Marker> {
            override fun onClusterItemClick(marker: Marker): Boolean {
                FLog.d("AMapFragment", "点击参与聚合的单个marker")
                updateCallout(marker)
                return true
            }
        })
        // Zooms to the cluster only when isZoomToCluster is set. The click is always reported,
        // with the marker's hashCode as the cluster id and the model ids of its items.
        clusterManager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<Marker, MyClusterItem> {
            override fun onClusterClick(marker: Marker, cluster: Cluster<MyClusterItem>): Boolean {
                FLog.d("AMapFragment", "点击聚合族marker")
                if (isZoomToCluster) {
                    onClusterExpand(cluster)
                }
                MapEventReporter.notifyOnMarkerClusterClick(host,
                        mapParams.mapId,
                        marker.hashCode().toLong(),
                        cluster.position,
                        cluster.items.map { it.model.id }
                )
                return true
            }
        })
        // Callout taps are reported with the id that MarkerUtils derives from the marker.
        clusterManager.setOnInfoWindowClickListener { marker ->
            MapEventReporter.notifyOnCalloutTap(host, mapParams.mapId, MarkerUtils.getMarkerId(marker))
        }
        // Reports every cluster the manager creates, with its index, position and item ids.
        clusterManager.setClusterIndexListener { index, cluster ->
            MapEventReporter.notifyOnMarkerClusterCreate(host, mapParams.mapId, index, cluster.position, cluster.items.map { it.model.id })
        }
    }

    /**
     * For markers without a custom view, this toggles the info window. A marker with no callout,
     * customCallout or title is never opened. The tap is reported even when the model has a custom
     * view, but nothing at all happens when the marker has no model.
     */
    private fun updateCallout(marker: Marker) {
        val mapMarker = marker.getModelMarker()
        if (mapMarker != null) {
            if (!MarkerUtils.hasCustomView(mapMarker)) {
                val isCalloutShown = marker.isInfoWindowShown
                var calloutShowAlways = false
                mapMarker.callout?.let {
                    it.display?.let {
                        calloutShowAlways = it == "ALWAYS"
                    }
                }
                // customCallout is checked after callout, so its display value wins. Example:
                // callout "ALWAYS" with a customCallout that has another display value gives
                // false.
                mapMarker.customCallout?.let {
                    it.display?.let {
                        calloutShowAlways = it == "ALWAYS"
                    }
                }
                // 已展示气泡且需要关闭气泡
                if (isCalloutShown && !calloutShowAlways) {
                    marker.hideInfoWindow()
                } else if (!isCalloutShown && (mapMarker.customCallout != null || mapMarker.callout != null || mapMarker.title != null)) {
                    // 未展示气泡且需要展示气泡
                    marker.showInfoWindow()
                }
            }
            MapEventReporter.notifyOnMarkerTap(host,
                    mapParams.mapId,
                    MarkerUtils.getMarkerId(marker))
        }
    }

    /**
     * Fits the camera to the bounds of all item positions, with 20 dp padding, animated over 400
     * ms.
     */
    override fun onClusterExpand(cluster: Cluster<MyClusterItem>) {
        runAfterUpdate {
            FLog.d("AMapFragment", "聚合族marker散开")
            val builder = LatLngBounds.Builder()
            cluster.items.forEach {
                builder.include(AMapLatLng(it.position.latitude, it.position.longitude))
            }
            val bounds = builder.build()
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, context.dip(20)), 400, null)
        }
    }

    /**
     * Zoom bounds fall back to 3 and 20 and are clamped the same way as in setMinZoom. For
     * traffic, compass, scale, location and satellite, a value in setting takes precedence over
     * the top-level param, which takes precedence over false. Buildings and POI text use only the
     * top-level params and default to shown.
     */
    override fun applyMapSettings() {
        super.applyMapSettings()
        val minZoom = mapParams.minScale?.coerceAtLeast(3f)?.coerceAtMost(20f)
                ?: 3f
        map.setMinZoomLevel(minZoom)
        val maxZoom = mapParams.maxScale?.coerceAtLeast(3f)?.coerceAtMost(20f)
                ?: 20f
        map.setMaxZoomLevel(maxZoom)
        val setting = mapParams.setting
        map.isTrafficEnabled = setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.showBuildings(mapParams.enableBuilding ?: true)
        map.uiSettings.isCompassEnabled = setting?.showCompass ?: mapParams.showCompass ?: false
        map.uiSettings.isScaleControlsEnabled = setting?.showScale ?: mapParams.showScale ?: false
        setMyLocationEnabled(setting?.showLocation ?: mapParams.showLocation ?: false)
        // Passing true clears any overlays already tracked before the ones from the params are
        // added.
        mapParams.circles?.let { setCircles(it, true) }
        mapParams.polygons?.let { setPolygons(it, true) }
        mapParams.polyline?.let { setPolylines(it, true) }
        val enableSatellite = setting?.enableSatellite ?: mapParams.enableSatellite ?: false
        val enablePoi = mapParams.enablePoi ?: true
        // Satellite mode and hidden map text are written only when they differ from the defaults.
        // Otherwise the map keeps the type and text visibility it already has.
        if (enableSatellite) {
            map.mapType = AMap.MAP_TYPE_SATELLITE
        }
        if (!enablePoi) {
            map.showMapText(false)
        }
        mapParams.includePoints?.run { mapContext.includePoints(this) }
        // Fires once the map has loaded. mapParams.markers is nulled before setMarkers is called,
        // so setMarkers adds directly instead of queuing again. Example: initial markers with ids
        // 1 and 2, a queued marker with id 3 and a removal of id 2 give markers 1 and 3. Nulls are
        // dropped. onUpdated is reported whether or not any markers were pending.
        map.setOnMapLoadedListener {
            isMapLoaded = true
            mapParams.markers?.run {
                mapParams.markers = null
                val addMarkers = (this + waitingAddMarkersFromApi)
                    .filter { it != null && !waitingRemoveMarkersFromApi.contains(it.id) }
                waitingAddMarkersFromApi.clear()
                waitingRemoveMarkersFromApi.clear()
                setMarkers(addMarkers, true)
            }
            MapEventReporter.notifyOnUpdated(host, mapParams.mapId)
        }

        map.setOnMapClickListener { latlng ->
            MapEventReporter.notifyOnTap(
                host, mapParams.mapId,
                latlng.longitude, latlng.latitude
            )
        }

        // reportOnce limits the begin event to one per camera movement and is reset when the
        // movement finishes. Finishing also reports the full region and lets the cluster manager
        // recompute clusters.
        map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            private var reportOnce = true
            override fun onCameraChange(cameraPosition: CameraPosition?) {
                if (reportOnce) {
                    reportOnce = false
                    MapEventReporter.notifyOnRegionChange(host, mapParams.mapId, true)
                }
            }

            override fun onCameraChangeFinish(cameraPos: CameraPosition) {
                reportOnce = true
                onCameraMoved(cameraPos)
                clusterManager.onCameraChanged()
            }
        })

        map.setOnPOIClickListener { poi ->
            val latLng = poi.coordinate
            MapEventReporter.notifyOnPOITap(
                host,
                mapParams.mapId,
                poi.name,
                latLng.longitude,
                latLng.latitude
            )
        }
    }

    /**
     * Reports the end of a region change: normalized bearing, tilt, zoom, center, and the corners
     * of the visible bounds taken from the projection. causedBy is always null here.
     */
    fun onCameraMoved(cameraPos: CameraPosition) {
        val rotate = cameraPos.bearing.normalizeDegrees()
        val center = cameraPos.target
        val proj = map.projection
        val bounds = proj.visibleRegion.latLngBounds
        val southWest = bounds.southwest
        val northEast = bounds.northeast
        MapEventReporter.notifyOnRegionChange(host, mapParams.mapId,
            begin = false,
            causedBy = null,
            rotate = rotate,
            skew = cameraPos.tilt,
            scale = cameraPos.zoom,
            centerLongitude = center.longitude,
            centerLatitude = center.latitude,
            southwestLongitude = southWest.longitude,
            southwestLatitude = southWest.latitude,
            northeastLongitude = northEast.longitude,
            northeastLatitude = northEast.latitude
        )
    }

    /**
     * The three privacy flags come from positions 0, 1 and 2 of the list that InitializerUtils
     * returns. SDK failures while applying them are swallowed so that fragment creation continues.
     * The SDK's newInstance is used only to obtain an arguments bundle that carries the built
     * options. The params are added to that bundle, and it is attached to the fragment that is
     * returned.
     */
    companion object AMapFragmentFactory {
        fun create(context: Context, params: MapParams): AMapFragment {
            InitializerUtils.getAmapAgreePrivacy(context).run {
                val contains = get(0)
                val show = get(1)
                val agree = get(2)
                try {
                    MapsInitializer.updatePrivacyShow(context, contains, show)
                } catch (t: Throwable) {
                    // 忽略异常
                }
                try {
                    MapsInitializer.updatePrivacyAgree(context, agree)
                } catch (t: Throwable) {
                    // 忽略异常
                }
            }
            val mapFragment = AMapFragment()
            val optionsFragment = newInstance(mapFragment.buildOptions(params))
            val bundle = optionsFragment.arguments
            bundle.putParcelable("params", params)
            mapFragment.arguments = bundle
            return mapFragment
        }
    }

    /**
     * Throws if the params have no latitude or longitude. Zoom defaults to 16, and rotation and
     * tilt default to 0, with the rotation normalized. Overlook and rotate gestures default to
     * off, zoom and scroll gestures to on, and the zoom buttons are always hidden. A value in
     * setting overrides the top-level param.
     */
    override fun buildOptions(params: MapParams): AMapOptions {
        val aMapOp = AMapOptions()
        val setting = params.setting
        val rotate = (setting?.rotate ?: params.rotate ?: 0f).normalizeDegrees()
        val skew = setting?.skew ?: params.skew ?: 0f
        val camera = CameraPosition.Builder()
                .target(AMapLatLng(params.latitude!!, params.longitude!!))
                .zoom(params.scale ?: 16f).bearing(rotate)
                .tilt(skew)
                .build()
        val showOverlook = setting?.enableOverlooking ?: params.enableOverlooking ?: false
        val enableZoom = setting?.enableZoom ?: params.enableZoom ?: true
        val enableScroll = setting?.enableScroll ?: params.enableScroll ?: true
        val enableRotate = setting?.enableRotate ?: params.enableRotate ?: false
        aMapOp.camera(camera)
                .tiltGesturesEnabled(showOverlook)
                .zoomGesturesEnabled(enableZoom)
                .zoomControlsEnabled(false)
                .scrollGesturesEnabled(enableScroll)
                .rotateGesturesEnabled(enableRotate)
        return aMapOp
    }

    /**
     * A location fix is ignored when either coordinate is exactly 0.0, for example (0.0, 116.4),
     * so lastLocation keeps its previous value. Disabling clears lastLocation and detaches the
     * listener.
     */
    override fun setMyLocationEnabled(enabled: Boolean) {
        if (context == null) {
            return
        }
        if (enabled) {
            map.setOnMyLocationChangeListener {
                if (it.latitude != 0.0 && it.longitude != 0.0) {
                    lastLocation = LatLng(it.latitude, it.longitude)
                }
            }
            map.myLocationStyle = myLocationStyle
            map.isMyLocationEnabled = true
        } else {
            lastLocation = null
            map.setOnMyLocationChangeListener(null)
            map.isMyLocationEnabled = false
        }
    }

    /**
     * With clear set, the initial params markers are dropped, so later calls no longer queue. All
     * plain markers are removed, and clustering is rescheduled only if the cluster manager
     * actually held items. An empty list returns after any clearing. While the initial markers are
     * still pending, new markers are queued for the load-time merge.
     */
    override fun setMarkers(markers: List<MapMarker?>, clear: Boolean) {
        if (clear) {
            mapParams.markers = null
            this.markers.forEach { it.remove() }
            this.markers.clear()
            val algorithm = clusterManager.strategy
            val clusteredItems = algorithm.items
            if (clusteredItems.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.scheduleCluster()
            }
        }
        if (markers.isEmpty()) return
        if (mapParams.markers != null) {
            waitingAddMarkersFromApi.addAll(markers)
            return
        }
        // Markers with joinCluster go to the cluster manager. All the others, including nulls,
        // stay in others, and the nulls are then skipped.
        val markersCluster = markers.filter { it != null && it.joinCluster }
        val others = markers.toMutableList().apply { removeAll(markersCluster) }
        others.forEach {
            if (it != null) {
                addMarker(it)
            }
        }
        if (markersCluster.isNotEmpty()) {
            addClusterMarkers(markersCluster)
        }
    }

    /**
     * Existing markers for the same model are removed first, so re-adding a model replaces its
     * marker instead of duplicating it. The call below resolves to the imported top-level
     * addMarker because its argument list differs from this method's.
     */
    fun addMarker(mapMarker: MapMarker): Marker {
        removeExistingMarkers(listOf(mapMarker))
        val marker = addMarker(this, mapMarker)
        markers.add(marker)
        return marker
    }

    /**
     * Throws ClassCastException if given anything other than an AMap Marker.
     */
    override fun removeMarker(marker: Any) {
        (marker as Marker).remove()
        markers.remove(marker)
    }

    /**
     * Covers both plain markers and the cluster manager's markers. A marker without a custom view
     * only has its visible info window reopened when it has a customCallout. A marker with a
     * custom view has its icon regenerated instead.
     */
    override fun refreshMarkerCallouts(params: List<CustomCalloutCoverParams>) {
        super.refreshMarkerCallouts(params)
        val refreshMarkers = markers + clusterManager.dataSource.markers
        refreshMarkers.forEach {
            it.getModelMarker()?.run {
                if (!MarkerUtils.hasCustomView(this)) {
                    if (it.isInfoWindowShown && customCallout != null) {
                        // refresh callout if showing
                        it.hideInfoWindow()
                        it.showInfoWindow()
                    }
                    return@forEach
                }
                refreshMarkerIcon(this@AMapFragment, this, it)
            }
        }
    }

    /**
     * Null polylines and polylines without points are skipped. A missing width defaults to 3 and a
     * negative one becomes 0 before it is converted to dp, for example -2 becomes 0 and 4 becomes
     * dip(4).
     */
    private fun addPolyline(polyline: Polyline?) {
        if (polyline?.points == null) return
        var targetPolyline: AMapPolyline? = null
        val polylineWidth = Math.max(polyline.width ?: 3f, 0f)
        val polylineOptions = PolylineOptions().also {
            it.setPoints(polyline.points.map { coord ->
                AMapLatLng(coord.latitude, coord.longitude)
            })
            it.lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                    .color(parseColor(polyline.color, 0xFF333333))
                    .width(context.dip(polylineWidth).toFloat())
                    .setDottedLine(polyline.dottedLine)
                    .applyZIndex(null, polyline.level)
                    .setFootPrintGap(context.dip(90).toFloat())
            // A colorList replaces the single color. If the resulting list has exactly one entry,
            // it is also set as the plain color.
            polyline.colorList?.run {
                val colors = mutableListOf<Int>()
                forEach { colorString ->
                    colors.add(parseColor(colorString, 0xFF333333))
                }
                it.colorValues(colors)
            }
            it.colorValues?.let { colorValues ->
                if (colorValues.size == 1) {
                    it.color(colorValues.first())
                }
            }
            // A network arrow icon loads asynchronously. The callback updates the options on the
            // UI thread and reassigns them to targetPolyline, which is set once the polyline has
            // been added below. Any other non-empty path is resolved through the host's app
            // config. A failed load, an empty path or an unresolved path falls back to the bundled
            // footprint drawable.
            if (polyline.arrowLine) {
                val path = polyline.arrowIconPath
                if (URLUtil.isNetworkUrl(path)) {
                    ImageLoader.get(context).load(path, object : BitmapCallback {
                        override fun onLoadSuccess(bitmap: Bitmap) {
                            activity?.runOnUiThread {
                                it.setFootPrintTexture(BitmapDescriptorFactory.fromBitmap(bitmap))
                                targetPolyline?.options = it
                            }
                        }

                        override fun onLoadFailure() {
                            activity?.runOnUiThread {
                                it.setFootPrintTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print))
                                targetPolyline?.options = it
                            }
                        }
                    })
                } else {
                    val localPath = if (!path.isNullOrEmpty()) {
                        host?.appConfig?.getLocalFileAbsolutePath(context, path)
                    } else null
                    if (!localPath.isNullOrEmpty()) {
                        it.setFootPrintTexture(BitmapDescriptorFactory.fromPath(localPath))
                    } else {
                        it.setFootPrintTexture(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_line_foot_print))
                    }
                }
            }
        }
        // Assigned only after the options are complete. An asynchronous icon that arrives later
        // reaches the live polyline through this variable.
        targetPolyline = map.addPolyline(polylineOptions)
        polylines.add(targetPolyline!!)
    }

    /**
     * Clearing removes every polyline that was added earlier before the new list is added.
     */
    override fun setPolylines(polyline: List<Polyline?>, clear: Boolean) {
        if (clear) {
            polylines.forEach {
                it.remove()
            }
            polylines.clear()
        }
        polyline.forEach {
            addPolyline(it)
        }
    }

    /**
     * Null entries and polygons without points are skipped. The stroke width defaults to 3, is
     * clamped at 0 and converted to dp. The fill falls back to transparent, and both zIndex and
     * level go to applyZIndex.
     */
    override fun setPolygons(polygons: List<Polygon?>, clear: Boolean) {
        if (clear) {
            this.polygons.forEach {
                it.remove()
            }
            this.polygons.clear()
        }
        for (source in polygons) {
            if (source?.points == null) continue
            val polygonWidth = Math.max(source.strokeWidth ?: 3f, 0f)
            val options = PolygonOptions()
                    .addAll(source.points.map { AMapLatLng(it.latitude, it.longitude) })
                    .lineJoinType(AMapPara.LineJoinType.LineJoinRound)
                    .strokeWidth(context.dip(polygonWidth).toFloat())
                    .strokeColor(parseColor(source.strokeColor, 0xFF333333))
                    .fillColor(parseColor(source.fillColor, 0x00000000))
                    .applyZIndex(source.zIndex, source.level)
            this.polygons.add(map.addPolygon(options))
        }
    }

    /**
     * Null entries are skipped. The border width defaults to 3, is clamped at 0 and converted to
     * dp, while the radius is passed through unchanged. Only level is given to applyZIndex.
     */
    override fun setCircles(circles: List<Circle?>, clear: Boolean) {
        if (clear) {
            this.circles.forEach {
                it.remove()
            }
            this.circles.clear()
        }
        for (source in circles) {
            if (source == null) continue
            val borderWidth = Math.max(source.strokeWidth ?: 3f, 0f)
            val options = CircleOptions()
                    .center(AMapLatLng(source.latitude, source.longitude))
                    .strokeColor(parseColor(source.color, 0xFF333333))
                    .fillColor(parseColor(source.fillColor, 0x00000000))
                    .radius(source.radius)
                    .strokeWidth(context.dip(borderWidth).toFloat())
                    .applyZIndex(null, source.level)
            this.circles.add(map.addCircle(options))
        }
    }
}
