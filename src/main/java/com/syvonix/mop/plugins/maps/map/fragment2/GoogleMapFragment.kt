/*
 * Shows an applet page's map with Google's map SDK. It is built through create, which stores the
 * page's MapParams beside the options for the first camera and the gestures. Once the view exists,
 * getMapAsync hands over the map; applyMapSettings then applies zoom limits, layers and overlays,
 * and sets listeners that report taps and camera moves to the page through MapEventReporter.
 * Markers that arrive before the map has loaded are queued with the page's own markers and drawn
 * together in the map-loaded callback. Markers that join a cluster go to the GoogleClusterManager
 * made in initMap; the rest are added here and kept in markers. Polylines, polygons and circles
 * are kept in lists so a later call with clear can take them off the map.
 */
package com.syvonix.mop.plugins.maps.map.fragment2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.URLUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.IMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.GoogleClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.marker2.CalloutViewFactory
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils
import com.syvonix.mop.plugins.maps.map.util.normalizeDegrees
import com.syvonix.mop.plugins.maps.map.util.parseColor
import com.syvonix.mop.plugins.maps.map.util.toGoogleModelMarker
import com.syvonix.mop.plugins.maps.util.captureView
import com.syvonix.mop.plugins.maps.util.dimen.dip
import java.io.File
import com.google.android.gms.maps.model.Circle as GoogleCircle
import com.google.android.gms.maps.model.LatLng as GoogleLatLng
import com.google.android.gms.maps.model.Marker as GoogleMarker
import com.google.android.gms.maps.model.Polygon as GooglePolygon
import com.google.android.gms.maps.model.Polyline as GooglePolyline
import com.syvonix.mop.plugins.maps.map.model.Marker as MapMarker

/**
 * The page's `<map>` drawn by Google's map SDK. The map is handed over once the view is made; the
 * page's settings are applied then. Google's map has no logo place, scale bar, POI switch or
 * centre offset to set, so those settings are not applied.
 */
class GoogleMapFragment : SupportMapFragment(), IMapFragment {
    override val logTag = "GoogleMapFragment"
    /**
     * Read on first use from the "params" argument that create puts in; without create's arguments
     * this fails with a null-pointer error.
     */
    override val mapParams by lazy { arguments!!.getParcelable<MapParams>("params")!! }
    /**
     * Built on first use and needs an attached activity, so it must not be read before attach.
     */
    override val mapContext by lazy { GoogleMapApi(activity!!, mapParams.mapId, this, null, null) }
    /**
     * Found lazily from the view's parents and kept once found; it stays null while the fragment
     * has no view.
     */
    override var host: Host? = null
        get() {
            if (field == null) field = view?.findHostFromParent()
            return field
        }
    /**
     * Set in initMap; release checks whether it has been set before destroying it.
     */
    override lateinit var clusterManager: ClusterManager<MyClusterItem, GoogleMarker, MarkerOptions>
    override var lastLocation: LatLng? = null
    override var customCallouts: List<CustomCalloutCoverParams>? = null
    override var isMapLoaded = false
    override var pendingOverlayCovers: List<IMapFragment.MapOverlayCover>? = null
    override var lastUpdate = 0L
    override var isInteractive = false
    override var isZoomToCluster = true
    override val markers by lazy { mutableListOf<GoogleMarker>() }
    override val polylines by lazy { mutableListOf<GooglePolyline>() }
    override val circles by lazy { mutableListOf<GoogleCircle>() }
    override val polygons by lazy { mutableListOf<GooglePolygon>() }
    /**
     * Markers and ids that arrive before the map has loaded, held while the page's first markers
     * still wait; the map-loaded callback drains both lists.
     */
    override val waitingAddMarkersFromApi by lazy { mutableListOf<MapMarker?>() }
    override val waitingRemoveMarkersFromApi by lazy { mutableListOf<Long>() }
    /**
     * Made on first use and bound to the looper of the thread that first reads it; release drops
     * every callback and message still queued on it.
     */
    override val handler by lazy { Handler() }
    private var googleMap: GoogleMap? = null

    /**
     * Throws until the getMapAsync callback in onViewCreated has set the map, so every setter that
     * calls it needs isMapReady to be true.
     */
    fun getGoogleMap(): GoogleMap = googleMap!!

    /** The user's location on the map, while its my-location layer is on. */
    fun getMyLocation(): LatLng? = lastLocation

    /**
     * Reads 0 before the map is ready.
     */
    override fun getBearing(): Float = googleMap?.cameraPosition?.bearing?.normalizeDegrees() ?: 0f

    override fun setTrafficEnabled(enabled: Boolean) {
        getGoogleMap().isTrafficEnabled = enabled
    }

    override fun setLogoPosition(position: Int) {}

    override fun setBuildingsVisible(visible: Boolean) = getGoogleMap().setBuildingsEnabled(visible)

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        getGoogleMap().uiSettings.isRotateGesturesEnabled = enabled
    }

    override fun setScrollGesturesEnabled(enabled: Boolean) {
        getGoogleMap().uiSettings.isScrollGesturesEnabled = enabled
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        getGoogleMap().uiSettings.isZoomGesturesEnabled = enabled
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        getGoogleMap().uiSettings.isTiltGesturesEnabled = enabled
    }

    override fun setCompassEnabled(enabled: Boolean) {
        getGoogleMap().uiSettings.isCompassEnabled = enabled
    }

    override fun setScaleControlsEnabled(enabled: Boolean) {}

    override fun setMapTextVisible(visible: Boolean) {}

    override fun isMapReady() = googleMap != null

    override fun requestFrame() {}

    override fun setSatelliteEnabled(enabled: Boolean) {
        getGoogleMap().mapType = if (enabled) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
    }

    /**
     * Both limits are clamped to 3..20; for example setMinZoom(1f) sets 3 and setMaxZoom(25f) sets
     * 20.
     */
    override fun setMinZoom(zoom: Float) = getGoogleMap().setMinZoomPreference(zoom.coerceIn(3f, 20f))

    override fun setMaxZoom(zoom: Float) = getGoogleMap().setMaxZoomPreference(zoom.coerceIn(3f, 20f))

    /** What is not given stays as the camera has it; all goes out as one animation. */
    override fun syncCamera(longitude: Double?, latitude: Double?, zoom: Float?, rotate: Float?, skew: Float?) {
        // With nothing to change, no animation is started.
        if (longitude == null && latitude == null && zoom == null && rotate == null && skew == null) return
        runAfterUpdate {
            val camera = getGoogleMap().cameraPosition
            val target = GoogleLatLng(latitude ?: camera.target.latitude, longitude ?: camera.target.longitude)
            // CameraPosition takes target, zoom, tilt and bearing in that order, so skew becomes
            // the tilt and rotate becomes the bearing. For example, syncCamera(120.0, null, null,
            // null, null) moves only the longitude and keeps the zoom, tilt and bearing.
            val position = CameraPosition(target, zoom?.coerceIn(3f, 20f) ?: camera.zoom, skew ?: camera.tilt, rotate?.normalizeDegrees() ?: camera.bearing)
            getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(position), 400, null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        getMapAsync {
            googleMap = it
            // Runs only once the map is stored, because applyMapSettings reaches it through
            // getGoogleMap.
            applyMapSettings()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Guarded because setMyLocationEnabled calls getGoogleMap, which would throw if the map
        // never arrived.
        if (isMapReady()) setMyLocationEnabled(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    override fun release() {
        handler.removeCallbacksAndMessages(null)
        // initMap may never have run, which would leave the lateinit unset.
        if (this::clusterManager.isInitialized) clusterManager.destroy()
    }

    override fun initMap() {
        clusterManager = GoogleClusterManager(this)
        super.initMap()
        // Taps on markers drawn outside the cluster caches land here.
        clusterManager.setOnMarkerClickListener(object : ClusterManager.OnClusterMarkerClickListener<GoogleMarker> {
            override fun onClusterMarkerClick(marker: GoogleMarker): Boolean {
                // The my-location marker carries no model: a tap on it is a tap on the anchor point.
                if (marker.toGoogleModelMarker() == null) {
                    // The report carries the marker's own coordinates.
                    marker.position.apply { MapEventReporter.notifyOnAnchorPointTap(host, mapParams.mapId, longitude, latitude) }
                } else {
                    updateCallout(marker)
                }
                return true
            }
        })
        clusterManager.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<GoogleMarker> {
            override fun onClusterItemClick(marker: GoogleMarker): Boolean {
                updateCallout(marker)
                return true
            }
        })
        clusterManager.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<GoogleMarker, MyClusterItem> {
            override fun onClusterClick(marker: GoogleMarker, cluster: Cluster<MyClusterItem>): Boolean {
                // The camera zooms only when isZoomToCluster is set, but the tap is reported to
                // the page in either case, with the marker's hash code as the cluster id.
                if (isZoomToCluster) onClusterExpand(cluster)
                MapEventReporter.notifyOnMarkerClusterClick(host, mapParams.mapId, marker.hashCode().toLong(), cluster.position, cluster.items.map { it.model.id })
                return true
            }
        })
        clusterManager.setOnInfoWindowClickListener { marker ->
            MapEventReporter.notifyOnCalloutTap(host, mapParams.mapId, MarkerUtils.getMarkerId(marker))
        }
        // Each cluster made is reported with its index and the ids of its items.
        clusterManager.setClusterIndexListener { index, cluster ->
            MapEventReporter.notifyOnMarkerClusterCreate(host, mapParams.mapId, index, cluster.position, cluster.items.map { it.model.id })
        }
    }

    /** A tap shows the marker's callout (or hides it, unless it always shows), and is told to the page. */
    private fun updateCallout(marker: GoogleMarker) {
        // Markers with no applet model are ignored.
        val model = marker.toGoogleModelMarker() ?: return
        // A custom view is drawn into the icon itself, so its info window is never toggled. The
        // custom callout's display wins over the plain callout's; for example, with customCallout
        // null and callout.display "ALWAYS", a tap never hides it.
        if (!MarkerUtils.hasCustomView(model)) {
            val always = (model.customCallout?.display ?: model.callout?.display) == "ALWAYS"
            if (marker.isInfoWindowShown && !always) {
                marker.hideInfoWindow()
            } else if (!marker.isInfoWindowShown && (model.customCallout != null || model.callout != null || model.title != null)) {
                marker.showInfoWindow()
            }
        }
        MapEventReporter.notifyOnMarkerTap(host, mapParams.mapId, model.id)
    }

    override fun onClusterExpand(cluster: Cluster<MyClusterItem>) {
        runAfterUpdate {
            val builder = LatLngBounds.Builder()
            // The bounds grow to hold every item of the cluster.
            cluster.items.forEach { builder.include(GoogleLatLng(it.position.latitude, it.position.longitude)) }
            // Keeps 20 dp of padding around the bounds.
            getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), context!!.dip(20)), 400, null)
        }
    }

    override fun applyMapSettings() {
        super.applyMapSettings()
        val map = getGoogleMap()
        val setting = mapParams.setting
        // The defaults 3 and 20 then pass through the clamp in setMinZoom and setMaxZoom.
        setMinZoom(mapParams.minScale ?: 3f)
        setMaxZoom(mapParams.maxScale ?: 20f)
        // A value in setting wins over the top-level parameter, which wins over the fixed default;
        // the lines below follow the same order.
        map.isTrafficEnabled = setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.setBuildingsEnabled(mapParams.enableBuilding ?: true)
        map.uiSettings.isCompassEnabled = setting?.showCompass ?: mapParams.showCompass ?: false
        setSatelliteEnabled(setting?.enableSatellite ?: mapParams.enableSatellite ?: false)
        setMyLocationEnabled(setting?.showLocation ?: mapParams.showLocation ?: false)
        mapParams.circles?.let { setCircles(it, true) }
        mapParams.polygons?.let { setPolygons(it, true) }
        mapParams.polyline?.let { setPolylines(it, true) }
        mapParams.includePoints?.run { mapContext.includePoints(this) }
        // The page's first markers wait for the map to load, with those added and removed meanwhile.
        map.setOnMapLoadedCallback {
            isMapLoaded = true
            // Runs only while the page's markers are still held; a clearing setMarkers call in the
            // meantime skips this whole batch.
            mapParams.markers?.run {
                // Cleared first so that setMarkers below draws the markers instead of queueing
                // them again.
                mapParams.markers = null
                // Nulls are dropped, and so are markers whose id was removed meanwhile. For
                // example, page markers [a, b], queued [c] and removed [b's id] draw a and c.
                val adds = (this + waitingAddMarkersFromApi).filter { it != null && !waitingRemoveMarkersFromApi.contains(it.id) }
                waitingAddMarkersFromApi.clear()
                waitingRemoveMarkersFromApi.clear()
                setMarkers(adds, true)
            }
            MapEventReporter.notifyOnUpdated(host, mapParams.mapId)
        }
        map.setOnMapClickListener { MapEventReporter.notifyOnTap(host, mapParams.mapId, it.longitude, it.latitude) }
        map.setOnCameraMoveStartedListener { MapEventReporter.notifyOnRegionChange(host, mapParams.mapId, true) }
        map.setOnCameraIdleListener {
            val position = map.cameraPosition
            val bounds = map.projection.visibleRegion.latLngBounds
            MapEventReporter.notifyOnRegionChange(host, mapParams.mapId,
                begin = false, causedBy = null, rotate = position.bearing, skew = position.tilt, scale = position.zoom,
                centerLongitude = position.target.longitude, centerLatitude = position.target.latitude,
                southwestLongitude = bounds.southwest.longitude, southwestLatitude = bounds.southwest.latitude,
                northeastLongitude = bounds.northeast.longitude, northeastLatitude = bounds.northeast.latitude)
            // After the region is reported, the cluster manager is told the camera moved.
            clusterManager.onCameraChanged()
        }
    }

    override fun buildOptions(params: MapParams): GoogleMapOptions {
        val setting = params.setting
        // The page must give latitude and longitude; the zoom defaults to 16, while tilt and
        // bearing default to 0.
        val camera = CameraPosition(GoogleLatLng(params.latitude!!, params.longitude!!), params.scale ?: 16f,
            setting?.skew ?: params.skew ?: 0f, (setting?.rotate ?: params.rotate ?: 0f).normalizeDegrees())
        return GoogleMapOptions().camera(camera)
            .tiltGesturesEnabled(setting?.enableOverlooking ?: params.enableOverlooking ?: false)
            .zoomGesturesEnabled(setting?.enableZoom ?: params.enableZoom ?: true)
            .scrollGesturesEnabled(setting?.enableScroll ?: params.enableScroll ?: true)
            .rotateGesturesEnabled(setting?.enableRotate ?: params.enableRotate ?: false)
    }

    override fun setMyLocationEnabled(enabled: Boolean) {
        // Without an attached context nothing is changed.
        if (context == null) return
        val map = getGoogleMap()
        if (enabled) {
            // lastLocation follows each fix while the layer is on and is cleared when it is turned
            // off, so getMyLocation returns null then.
            map.setOnMyLocationChangeListener { lastLocation = LatLng(it.latitude, it.longitude) }
        } else {
            lastLocation = null
            map.setOnMyLocationChangeListener(null)
        }
        map.isMyLocationEnabled = enabled
    }

    /** Before the map has loaded (the page's markers still held), markers wait with them. */
    override fun setMarkers(markers: List<MapMarker?>, clear: Boolean) {
        if (clear) {
            // Clearing also drops the page's first markers if they still wait, so later markers
            // are no longer held for the map-loaded callback.
            mapParams.markers = null
            this.markers.forEach { it.remove() }
            this.markers.clear()
            // The items are cleared and a new clustering scheduled only when there were items to
            // clear.
            if (clusterManager.strategy.items.isNotEmpty()) {
                clusterManager.clearItems()
                clusterManager.scheduleCluster()
            }
        }
        if (markers.isEmpty()) return
        // While the page's markers wait, every marker, null ones included, is queued for the
        // map-loaded callback.
        if (mapParams.markers != null) {
            waitingAddMarkersFromApi.addAll(markers)
            return
        }
        // Markers that join a cluster go to the cluster manager; nulls go to neither path.
        val clustered = markers.filter { it != null && it.joinCluster }
        markers.filterNotNull().filter { !it.joinCluster }.forEach {
            // removeExistingMarkers gets each plain marker before it is added again.
            removeExistingMarkers(listOf(it))
            this.markers.add(addMarker(it, MarkerOptions()))
        }
        if (clustered.isNotEmpty()) addClusterMarkers(clustered)
    }

    /**
     * Puts the applet's marker on the map with options: its icon (from the network, the applet's
     * files, a view for a custom callout, else the bundled one; local icons are 480 dpi art), anchor
     * (bottom centre by default), turn, alpha and zIndex.
     */
    fun addMarker(model: MapMarker, options: MarkerOptions): GoogleMarker {
        val context = context!!
        // A position already set in the options is kept, so a caller may choose where the marker
        // goes.
        if (options.position == null) options.position(GoogleLatLng(model.latitude, model.longitude))
        // Alpha defaults to 1 and is clamped to 0..1; zIndex defaults to 0.
        options.rotation(model.rotate).alpha((model.alpha ?: 1f).coerceIn(0f, 1f)).zIndex(model.zIndex ?: 0f)
        model.anchor?.let { options.anchor(it.x, it.y) }
        val iconPath = model.iconPath
        var marker: GoogleMarker? = null
        if (MarkerUtils.hasCustomView(model)) {
            // The callout view is captured into a bitmap and used as the icon.
            options.icon(CalloutViewFactory.createView(context, host, this, model, false)?.let { captureView(it) }?.let { BitmapDescriptorFactory.fromBitmap(it) })
        } else if (URLUtil.isNetworkUrl(iconPath)) {
            // The bundled icon shows until the network image arrives.
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_marker))
            ImageLoader.get(context).load(iconPath, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    // Network images count as 480 dpi art; on a 320 dpi screen a 96×96 image
                    // becomes 64×64, and neither side drops below 1 px.
                    val scale = context.resources.displayMetrics.densityDpi / 480f
                    val icon = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
                    // The icon is set on the UI thread, on the marker this method assigns further
                    // down.
                    activity?.runOnUiThread { marker?.setIcon(BitmapDescriptorFactory.fromBitmap(icon)) }
                }

                // On failure the bundled icon stays.
                override fun onLoadFailure() {}
            })
        } else {
            // A local icon path is resolved to an absolute file through the host's app config.
            val path = if (!iconPath.isNullOrEmpty()) host?.appConfig?.getLocalFileAbsolutePath(context, iconPath) else null
            val bitmap = if (!path.isNullOrEmpty() && File(path).exists()) {
                // With inDensity 480 and the screen's density as target, BitmapFactory scales
                // while decoding; for example, on a 240 dpi screen the icon comes out at half
                // size.
                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
                    inDensity = 480
                    inTargetDensity = context.resources.displayMetrics.densityDpi
                })
            } else null
            // A missing file or a failed decode falls back to the bundled icon.
            options.icon(bitmap?.let { BitmapDescriptorFactory.fromBitmap(it) } ?: BitmapDescriptorFactory.fromResource(R.drawable.fin_mop_plugins_map_marker))
        }
        marker = getGoogleMap().addMarker(options)
        // The applet's model is kept in the marker's tag.
        marker.tag = model
        // Callouts set to "ALWAYS" open right away, unless the marker draws a custom view.
        if (!MarkerUtils.hasCustomView(model) && (model.customCallout?.display ?: model.callout?.display) == "ALWAYS") {
            marker.showInfoWindow()
        }
        return marker
    }

    /**
     * The cast fails for anything that is not a Google marker.
     */
    override fun removeMarker(marker: Any) {
        (marker as GoogleMarker).remove()
        markers.remove(marker)
    }

    override fun refreshMarkerCallouts(params: List<CustomCalloutCoverParams>) {
        super.refreshMarkerCallouts(params)
        (markers + clusterManager.dataSource.markers).forEach {
            val model = it.toGoogleModelMarker() ?: return@forEach
            if (MarkerUtils.hasCustomView(model)) {
                // Custom views are drawn again into a new icon.
                CalloutViewFactory.createView(context!!, host, this, model, false)?.let { view -> captureView(view) }
                    ?.let { bitmap -> it.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap)) }
            } else if (it.isInfoWindowShown && model.customCallout != null) {
                // Hiding and showing again redraws an open custom callout's content.
                it.hideInfoWindow()
                it.showInfoWindow()
            }
        }
    }

    override fun setPolylines(polyline: List<Polyline?>, clear: Boolean) {
        if (clear) {
            polylines.forEach { it.remove() }
            polylines.clear()
        }
        for (source in polyline) {
            // Entries that are null or have no points are skipped.
            val points = source?.points ?: continue
            // Width is in dp: 3 by default, and a negative width becomes 0. The given colour is
            // the fallback when source.color does not parse.
            val options = PolylineOptions().addAll(points.map { GoogleLatLng(it.latitude, it.longitude) })
                .color(parseColor(source.color, 0xFF333333))
                .width(context!!.dip(maxOf(source.width ?: 3f, 0f)).toFloat())
                .zIndex(source.zIndex ?: 0f)
            polylines.add(getGoogleMap().addPolyline(options))
        }
    }

    override fun setPolygons(polygons: List<Polygon?>, clear: Boolean) {
        if (clear) {
            this.polygons.forEach { it.remove() }
            this.polygons.clear()
        }
        for (source in polygons) {
            val points = source?.points ?: continue
            // Stroke width follows the same dp rule as a polyline; each colour falls back to the
            // value passed to parseColor.
            val options = PolygonOptions().addAll(points.map { GoogleLatLng(it.latitude, it.longitude) })
                .strokeWidth(context!!.dip(maxOf(source.strokeWidth ?: 3f, 0f)).toFloat())
                .strokeColor(parseColor(source.strokeColor, 0xFF333333))
                .fillColor(parseColor(source.fillColor, 0x00000000))
                .zIndex(source.zIndex ?: 0f)
            this.polygons.add(getGoogleMap().addPolygon(options))
        }
    }

    override fun setCircles(circles: List<Circle?>, clear: Boolean) {
        if (clear) {
            this.circles.forEach { it.remove() }
            this.circles.clear()
        }
        for (source in circles) {
            if (source == null) continue
            // The radius goes to the SDK as is, in metres.
            val options = CircleOptions().center(GoogleLatLng(source.latitude, source.longitude))
                .radius(source.radius)
                .strokeWidth(context!!.dip(maxOf(source.strokeWidth ?: 3f, 0f)).toFloat())
                .strokeColor(parseColor(source.color, 0xFF333333))
                .fillColor(parseColor(source.fillColor, 0x00000000))
                .zIndex(source.zIndex ?: 0f)
            this.circles.add(getGoogleMap().addCircle(options))
        }
    }

    companion object {
        fun create(params: MapParams): GoogleMapFragment {
            val fragment = GoogleMapFragment()
            // newInstance builds SupportMapFragment's arguments from the options; these are copied
            // onto the new fragment, and params is added beside them.
            val arguments = newInstance(fragment.buildOptions(params)).arguments!!
            arguments.putParcelable("params", params)
            fragment.arguments = arguments
            return fragment
        }
    }
}
