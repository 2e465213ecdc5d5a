/*
 * Provides the location chooser's map view on Baidu's map, with create building a new
 * BaiduLocationMapFragment on each call. Once its view exists the fragment calls attachToActivity,
 * then maps Baidu map clicks, marker taps, touches and camera changes onto the LocationMapView
 * callbacks it is given. It keeps the selection state itself: one selected marker plus history
 * markers for earlier selections. Device fixes come from a location client that setLocationEnabled
 * builds in GCJ-02; each fix moves the map's own-location dot, updates myLocation and calls the
 * onMyLocation callback, and onDestroyView stops them.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.TextureSupportMapFragment
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.LocationUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.map.model.LatLng

object BaiduFragmentFactory {
    fun create(activity: LocationActivity): LocationMapView<*> = BaiduLocationMapFragment()
}

/** The chooser map on Baidu's map: the user's place comes from the plug-in's location client, in GCJ-02. */
class BaiduLocationMapFragment : TextureSupportMapFragment(), LocationMapView<Marker> {
    private val map: BaiduMap get() = baiduMap
    private var client: ILocationClient? = null
    /**
     * The last device fix from the location client; it stays null until one arrives, and getCenter
     * returns it.
     */
    private var myLocation: LatLng? = null
    private var onMyLocation: ((Double, Double) -> Unit)? = null
    private var selectedMarker: Marker? = null
    /**
     * Markers left at earlier selections, each drawn with the history icon.
     */
    private val historyMarkers = mutableListOf<Marker>()
    /**
     * Markers from addMarkerAt; clearSelectedMarkers leaves these on the map.
     */
    val markers = mutableListOf<Marker>()

    override fun getHostActivity(): LocationActivity = activity as LocationActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachToActivity()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops fixes and drops the client when the view goes, so no fix reaches a map that is
        // gone.
        setLocationEnabled(false)
    }

    override fun setLocationEnabled(enabled: Boolean) {
        map.isMyLocationEnabled = enabled
        // The old client is destroyed first, so at most one runs here; with enabled false the
        // field ends null.
        client?.destroy()
        client = if (!enabled) null else LocationUtils.createLocationClient(requireContext(), true, true, true, CoordType.GCJ02, object : LocationCallback {
            override fun onStartLocation() {}
            override fun onFailure(msg: String?) {}
            override fun onLocationResult(location: Location) {
                myLocation = LatLng(location.latitude, location.longitude)
                // Feeds the map's own-location layer, whose accuracy circle takes the fix's
                // accuracy.
                map.setMyLocationData(MyLocationData.Builder().latitude(location.latitude).longitude(location.longitude).accuracy(location.accuracy.toFloat()).build())
                onMyLocation?.invoke(location.latitude, location.longitude)
            }
        })?.also { it.startLocation() }
    }

    override fun requestLocationEnabled(enabled: Boolean) = checkLocationPermission(enabled)

    /**
     * History icons are anchored at their centre, all others at bottom centre so a pin's tip sits
     * on the point.
     */
    private fun marker(lat: Double, lng: Double, resId: Int) = map.addOverlay(MarkerOptions().position(com.baidu.mapapi.model.LatLng(lat, lng))
        .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, resId)))
        .anchor(0.5f, if (resId == R.drawable.fin_mop_plugins_map_poi_history_item) 0.5f else 1f)) as Marker

    override fun addMarkerAt(lat: Double, lng: Double) {
        markers.add(marker(lat, lng, R.drawable.fin_mop_plugins_map_marker))
    }

    override fun selectMarker(lat: Double, lng: Double, iconRes: Int) {
        // The former selection stays as a history marker, unless it is the same point.
        selectedMarker?.let {
            it.remove()
            // Selecting A then B removes A's marker, adds a history marker at A and a selected one
            // at B; selecting B again only redraws it.
            if (it.position.latitude != lat || it.position.longitude != lng) {
                historyMarkers.add(marker(it.position.latitude, it.position.longitude, R.drawable.fin_mop_plugins_map_poi_history_item))
            }
        }
        // A history marker at the new point goes, so one point never shows both icons; filter
        // copies the list first, so historyMarkers can change inside forEach.
        historyMarkers.filter { it.position.latitude == lat && it.position.longitude == lng }.forEach { it.remove(); historyMarkers.remove(it) }
        selectedMarker = marker(lat, lng, iconRes)
    }

    override fun clearSelectedMarkers() {
        historyMarkers.forEach { it.remove() }
        historyMarkers.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    override fun moveCamera(lat: Double?, lng: Double?, scale: Float?) {
        val status = map.mapStatus
        // A null latitude, longitude or scale keeps the current value; rotation and overlook are
        // kept, and the move animates over 300 ms.
        map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus.Builder()
            .target(com.baidu.mapapi.model.LatLng(lat ?: status.target.latitude, lng ?: status.target.longitude))
            .zoom(scale ?: status.zoom).rotate(status.rotate).overlook(status.overlook).build()), 300)
    }

    override fun getCenter(): LatLng? = myLocation

    // Baidu's map has no night type; it stays as it is.
    override fun setNightMode(nightMode: Boolean) {}

    override fun setLogoBottomMargin(margin: Int) {
        mapView.setPadding(0, 0, 0, margin)
    }

    override fun initLocationStyle() {
        // Select mode shows the base icon at the user's place, otherwise the location marker icon.
        val icon = if (getHostActivity().isSelectMode) R.drawable.fin_mop_plugins_map_base else R.drawable.fin_mop_plugins_map_location_marker
        map.setMyLocationConfiguration(MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, false,
            BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, icon)),
            ContextCompat.getColor(requireContext(), R.color.fin_mop_plugins_color_location_radius_fill), 0))
    }

    override fun setOnMapClick(callback: (latitude: Double, longitude: Double) -> Unit) {
        map.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(point: com.baidu.mapapi.model.LatLng) = callback(point.latitude, point.longitude)
            override fun onMapPoiClick(poi: com.baidu.mapapi.map.MapPoi) {}
        })
    }

    override fun setOnMyLocationChanged(callback: (latitude: Double, longitude: Double) -> Unit) {
        onMyLocation = callback
    }

    override fun setOnMarkerClick(onMarkerClick: (LatLng, Boolean) -> Unit) {
        // known tells whether the tapped marker is the selection or a history marker; returning
        // true marks the tap as handled.
        map.setOnMarkerClickListener { marker ->
            val known = marker == selectedMarker || marker in historyMarkers
            onMarkerClick(LatLng(marker.position.latitude, marker.position.longitude), known)
            true
        }
    }

    override fun setOnMapTouched(action: () -> Unit) {
        // Only the first touch of a gesture triggers action.
        map.setOnMapTouchListener { if (it.action == MotionEvent.ACTION_DOWN) action() }
    }

    override fun setMapListener(listener: LocationMapView.MapListener) {
        map.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(status: MapStatus) {}
            // Only the start overload with a reason is forwarded; moves and their end report the
            // map's centre.
            override fun onMapStatusChangeStart(status: MapStatus, reason: Int) = listener.onMoveStarted()
            override fun onMapStatusChange(status: MapStatus) = listener.onLocationChanged(LatLng(status.target.latitude, status.target.longitude))
            override fun onMapStatusChangeFinish(status: MapStatus) = listener.onLocationSelected(LatLng(status.target.latitude, status.target.longitude))
        })
    }
}
