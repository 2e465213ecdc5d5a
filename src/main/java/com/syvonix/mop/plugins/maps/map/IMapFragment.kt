package com.syvonix.mop.plugins.maps.map

import android.os.Handler
import android.os.SystemClock
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.Circle
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polygon
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.util.MarkerUtils

/**
 * The page's `<map>` as one map SDK draws it: the fragment of each SDK implements this, and the
 * plug-in's shared parts (MapFragmentManager, the MapOperations, the events) see only this.
 */
interface IMapFragment {
    val logTag: String
    val mapParams: MapParams
    /** The invokeMapTask operations on this map. */
    val mapContext: MapOperations
    /** The applet screen's host; null while the map's view is not on it. */
    var host: Host?
    val clusterManager: ClusterManager<MyClusterItem, *, *>
    /** The user's last location on the map, while the my-location layer is on. */
    var lastLocation: LatLng?
    var customCallouts: List<CustomCalloutCoverParams>?
    var isMapLoaded: Boolean
    var pendingOverlayCovers: List<MapOverlayCover>?
    /** When the camera updates queued by [runAfterUpdate] are done (uptime ms). */
    var lastUpdate: Long
    var isInteractive: Boolean
    /** Whether a tap on a cluster zooms the map in on its markers (initMarkerCluster's zoomOnClick). */
    var isZoomToCluster: Boolean
    /** The SDK's plain markers (not those of clusters), polylines, circles and polygons. */
    val markers: MutableList<*>
    val polylines: MutableList<*>
    val circles: MutableList<*>
    val polygons: MutableList<*>
    /** Markers added, and ids removed, before the map loaded with the page's first markers. */
    val waitingAddMarkersFromApi: MutableList<Marker?>
    val waitingRemoveMarkersFromApi: MutableList<Long>
    val handler: Handler

    /** The camera's rotation, clockwise degrees. */
    fun getBearing(): Float
    fun setTrafficEnabled(enabled: Boolean)
    fun setLogoPosition(position: Int = 0)
    fun setBuildingsVisible(visible: Boolean)
    fun setRotateGesturesEnabled(enabled: Boolean)
    fun setScrollGesturesEnabled(enabled: Boolean)
    fun setZoomGesturesEnabled(enabled: Boolean)
    fun setTiltGesturesEnabled(enabled: Boolean)
    fun setCompassEnabled(enabled: Boolean)
    fun setScaleControlsEnabled(enabled: Boolean)
    fun setMapTextVisible(visible: Boolean)
    fun isMapReady(): Boolean
    fun requestFrame()
    fun setSatelliteEnabled(enabled: Boolean)
    fun setMinZoom(zoom: Float)
    fun setMaxZoom(zoom: Float)
    fun syncCamera(longitude: Double?, latitude: Double?, zoom: Float?, rotate: Float?, skew: Float?)
    fun onClusterExpand(cluster: Cluster<MyClusterItem>)
    /** The SDK's options for a map of params. */
    fun buildOptions(params: MapParams): Any
    fun setMyLocationEnabled(enabled: Boolean)
    /** Adds markers (clearing the others first when clear). */
    fun setMarkers(markers: List<Marker?>, clear: Boolean)
    fun setPolylines(polyline: List<Polyline?>, clear: Boolean)
    fun setPolygons(polygons: List<Polygon?>, clear: Boolean)
    fun setCircles(circles: List<Circle?>, clear: Boolean)
    /** Takes an SDK marker off the map and out of [markers]. */
    fun removeMarker(marker: Any)

    /** Frees what the map holds when it goes. */
    fun release() {}

    /** Made once the map is: after the fragment has made [clusterManager], its data source hears the map. */
    fun initMap() {
        clusterManager.dataSource.bindMapListeners()
    }

    /** The page's settings, once the map's view is made. */
    fun applyMapSettings() {
        // An override that never calls initMap leaves the cluster data source deaf to the map.
        initMap()
    }

    /** New custom callout covers of the page; the fragment redraws the callouts that show them. */
    fun refreshMarkerCallouts(params: List<CustomCalloutCoverParams>) {
        customCallouts = params
    }

    /** Redraws the plain markers after some were removed; an SDK that redraws by itself needs nothing. */
    fun refreshMarkers() {}

    /**
     * Runs block on the map's thread once the camera updates queued before it are done: an animated
     * one takes 400 ms, so the next waits for it rather than cutting it short.
     */
    fun runAfterUpdate(animate: Boolean = true, block: () -> Unit) {
        // A block starts no earlier than the end of the last animated update. For example, if now
        // is 1000 and lastUpdate is 1200, an animated block runs at 1200 and moves lastUpdate to
        // 1600, and the next block runs at 1600.
        val at = maxOf(SystemClock.uptimeMillis(), lastUpdate)
        // A block that is not animated waits its turn but does not hold back the blocks after it.
        if (animate) lastUpdate = at + 400
        // postAtTime takes uptime milliseconds, the same clock as SystemClock.uptimeMillis.
        handler.postAtTime(block, at)
    }

    /** Takes markers out of the map (plain and clustered), so that adding them again replaces them. */
    fun removeExistingMarkers(markers: List<Marker>) {
        val ids = markers.map { it.id }
        // filter makes a copy, so removeMarker may take markers out of this list while the loop
        // runs. Every marker whose id matches is removed, duplicates included.
        this.markers.filter { it != null && MarkerUtils.getMarkerId(it) in ids }.forEach { removeMarker(it!!) }
        val items = clusterManager.strategy
        // The items are copied by filter before removeItem changes the strategy's items.
        items.items.filter { it.model.id in ids }.forEach { items.removeItem(it) }
    }

    /** Hands markers that join clusters to the cluster manager. */
    fun addClusterMarkers(markers: List<Marker?>) {
        // Null markers are dropped; each item keeps its Marker as model, whose id
        // removeExistingMarkers matches.
        clusterManager.addItems(markers.filterNotNull().map { MyClusterItem(LatLng(it.latitude, it.longitude), it) })
        clusterManager.scheduleCluster()
    }

    /** initMarkerCluster: whether clusters are drawn by the map (or the page draws them), and their grid (px). */
    fun updateSettings(enableDefaultStyle: Boolean, gridSize: Int) {
        // When this is false, clusters of several items get no marker from the renderer, though
        // single items are still drawn.
        clusterManager.isEnabled = enableDefaultStyle
        clusterManager.strategy.gridSize = gridSize
        clusterManager.scheduleCluster()
    }

    /** updateNativeMap: the camera, settings and overlays that params gives. */
    fun updateMapParams(params: MapParams) {
        val setting = params.setting
        // A value in params.setting wins over the one at the top level of params; when both are
        // null, the map keeps what it has.
        syncCamera(params.longitude, params.latitude, params.scale, setting?.rotate ?: params.rotate, setting?.skew ?: params.skew)
        params.minScale?.let { setMinZoom(it) }
        params.maxScale?.let { setMaxZoom(it) }
        (setting?.enableTraffic ?: params.enableTraffic)?.let { setTrafficEnabled(it) }
        (setting?.enableSatellite ?: params.enableSatellite)?.let { setSatelliteEnabled(it) }
        (setting?.showCompass ?: params.showCompass)?.let { setCompassEnabled(it) }
        (setting?.showScale ?: params.showScale)?.let { setScaleControlsEnabled(it) }
        (setting?.showLocation ?: params.showLocation)?.let { setMyLocationEnabled(it) }
        (setting?.enableZoom ?: params.enableZoom)?.let { setZoomGesturesEnabled(it) }
        (setting?.enableScroll ?: params.enableScroll)?.let { setScrollGesturesEnabled(it) }
        (setting?.enableRotate ?: params.enableRotate)?.let { setRotateGesturesEnabled(it) }
        (setting?.enableOverlooking ?: params.enableOverlooking)?.let { setTiltGesturesEnabled(it) }
        // Buildings and map text are read only from the top level of params.
        params.enableBuilding?.let { setBuildingsVisible(it) }
        params.enablePoi?.let { setMapTextVisible(it) }
        // Each list given replaces what the map shows (clear is true); a null list leaves it as it
        // is.
        params.markers?.let { setMarkers(it, true) }
        params.polyline?.let { setPolylines(it, true) }
        params.polygons?.let { setPolygons(it, true) }
        params.circles?.let { setCircles(it, true) }
        // Run last, after the camera and overlays above are set.
        params.includePoints?.let { mapContext.includePoints(it) }
    }

    /** A camera and points to show, held until the map has loaded. */
    class MapOverlayCover(
        val longitude: Double?,
        val latitude: Double?,
        val scale: Float?,
        val rotate: Float?,
        val skew: Float?,
        val includePoints: List<LatLng>?
    )
}
