/*
 * Hosts a Tencent map inside a LocationActivity and implements the map-view contract. It draws one
 * selected marker and a trail of history markers, forwards clicks, touches and camera movement to
 * callbacks, and switches the base map type for night mode. It is also the map's own location
 * source: after activate, a TencentLocationManager sends GCJ-02 fixes every 2000 ms to
 * onLocationChanged, which turns them into android Location objects for the map until deactivate
 * stops them. The companion create passes stored privacy consent to both SDKs before it builds the
 * fragment. Most setters use map?. and do nothing while map is null.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import androidx.core.content.ContextCompat
import android.view.View
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.LocationSource
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle
import com.tencent.tencentmap.mapsdk.maps.model.TencentMapGestureListener
import java.util.LinkedList

class TencentMapFragment : SupportMapFragment(), LocationMapView<Marker>, LocationSource, TencentLocationListener {

    /**
     * Set by activate and cleared by deactivate. Fixes reach the map only while this is non-null.
     */
    private var locationListener: LocationSource.OnLocationChangedListener? = null

    /**
     * Both are created again on each activate and set to null in deactivate.
     */
    private var locationManager: TencentLocationManager? = null
    private var locationRequest: TencentLocationRequest? = null

    /**
     * Earlier selected points, drawn with the centered history icon. selectMarker and the click
     * listener match them by exact coordinate equality.
     */
    private val historyMarkers: MutableList<Marker> = LinkedList()
    /**
     * Plain markers from addMarkerAt. clearSelectedMarkers leaves them on the map.
     */
    val markers: MutableList<Marker> by lazy { mutableListOf<Marker>() }
    /**
     * The single current selection. selectMarker replaces it, and clearSelectedMarkers sets it to
     * null.
     */
    private var selectedMarker: Marker? = null
    private var cache: HashMap<Any?, Any>? = null

    override fun getHostActivity(): LocationActivity = activity as LocationActivity

    /**
     * Uses the application context for the manager. Results come back to this object through
     * onLocationChanged, as GCJ-02 coordinates at 2000 ms intervals with direction allowed.
     */
    private fun startLocationUpdates() {
        locationManager = TencentLocationManager(requireContext().applicationContext).apply {
            setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02)
        }
        locationRequest = TencentLocationRequest.create().apply {
            setInterval(2000L)
            setAllowDirection(true)
        }
        locationManager?.requestLocationUpdates(locationRequest, this)
    }

    /**
     * Reached through the LocationSource registered in onViewCreated. The listener must be stored
     * before updates start, so the first fix has somewhere to go.
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        locationListener = listener
        startLocationUpdates()
    }

    /**
     * Unregisters this object from the manager before dropping it, so no further fixes arrive.
     */
    override fun deactivate() {
        locationListener = null
        locationManager?.removeUpdates(this)
        locationManager = null
        locationRequest = null
    }

    fun bindMapController() {
        attachToActivity()
    }

    /**
     * Applies the theme at startup from the current uiMode. For example, night bits equal to
     * UI_MODE_NIGHT_YES lead to setNightMode(true), and any other value leads to false.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            setNightMode(true)
        } else {
            setNightMode(false)
        }
    }

    /**
     * Repeats the startup check when the configuration changes at runtime, so the map follows
     * system dark-mode switches.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            setNightMode(true)
        } else {
            setNightMode(false)
        }
    }

    /**
     * Turns off the my-location layer and empties the cache when the view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setLocationEnabled(false)
        clearCache()
    }

    /**
     * Binding runs first. The map is then locked against rotation, and this fragment is registered
     * as its location source.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindMapController()
        if (map != null) {
            map.uiSettings.setRotateGesturesEnabled(false)
            map.setLocationSource(this)
        }
    }

    /**
     * The second argument is an offset pair: bottomMargin plus dip(3), then dip(6).
     */
    override fun setLogoBottomMargin(bottomMargin: Int) {
        if (map?.uiSettings != null) {
            map?.uiSettings?.setLogoPosition(1, intArrayOf(
                bottomMargin + requireActivity().dip(3), requireActivity().dip(6)))
        }
    }

    /**
     * The boolean is true only when the clicked position exactly equals the selected marker or a
     * history marker. Markers from addMarkerAt count as unknown. Returning true consumes the
     * click.
     */
    override fun setOnMarkerClick(listener: (LatLng, Boolean) -> Unit) {
        map?.setOnMarkerClickListener {
            val position = it.position
            val selected = selectedMarker
            // A clicked marker is known when it is the selected one or one of the history markers
            val isKnownMarker = if (selected != null && selected.position.latitude == position.latitude
                && selected.position.longitude == position.longitude) {
                true
            } else {
                historyMarkers.any { marker ->
                    marker.position.latitude == position.latitude && marker.position.longitude == position.longitude
                }
            }
            listener.invoke(LatLng(position.latitude, position.longitude), isKnownMarker)
            true
        }
    }

    override fun setNightMode(useNightMode: Boolean) {
        if (useNightMode) {
            map?.mapType = 1013
        } else {
            map?.mapType = 1000
        }
    }

    /**
     * Reads the map's my-location fix, not the camera target. It returns null and logs when there
     * is no fix or when either coordinate is exactly 0.0. For example, (0.0, 116.4) yields null.
     */
    override fun getCenter(): LatLng? {
        val center = map?.myLocation
        if (center == null || center.latitude == 0.0 || center.longitude == 0.0) {
            FLog.e("LocationTencentMapFragment", "getMyLocation:$center")
            return null
        }
        return LatLng(center.latitude, center.longitude)
    }

    override fun setLocationEnabled(enabled: Boolean) {
        map?.isMyLocationEnabled = enabled
    }

    /**
     * Passes only latitude and longitude from each my-location update to the listener.
     */
    override fun setOnMyLocationChanged(listener: (lat: Double, lng: Double) -> Unit) {
        map?.setOnMyLocationChangeListener(object : TencentMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: Location) {
                listener.invoke(location.latitude, location.longitude)
            }
        })
    }

    /**
     * Any null argument keeps the camera's current value, and tilt and bearing are always kept.
     * For example, moveCamera(null, 120.0, 15f) keeps the latitude, sets longitude 120 and zoom
     * 15. The camera is read first, and the animation is posted to the view; with no view, nothing
     * moves.
     */
    override fun moveCamera(lat: Double?, lng: Double?, zoom: Float?) {
        map?.run {
            val center = cameraPosition
            view?.post {
                this@TencentMapFragment.map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(
                    TencentLatLng(lat ?: center.target.latitude, lng ?: center.target.longitude),
                    zoom ?: center.zoom, center.tilt, center.bearing
                )))
            }
        }
    }

    /**
     * The anchor (0.5, 1) puts the bottom center of the icon on the point.
     */
    override fun addMarkerAt(lat: Double, lng: Double) {
        map?.let { tencentMap ->
            val markerBitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
            val markerOptions = MarkerOptions(TencentLatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).anchor(0.5F, 1F)
            val marker = tencentMap.addMarker(markerOptions)
            markers.add(marker)
        }
    }

    /**
     * Handles three cases. If the point equals the current selection, only its icon is redrawn
     * with res. Otherwise the old selection moves into history, any history marker already at the
     * new point is removed so the point is not drawn twice, and a new selection is added. For
     * example: select A, then B, and A becomes history; select A again, and B becomes history
     * while A's history marker is removed.
     */
    override fun selectMarker(lat: Double, lng: Double, res: Int) {
        map?.let {
            // The history icon is centered on its point; every other resource is anchored at the
            // bottom center.
            fun TencentLatLng.makeMarkerOptions(resId: Int): MarkerOptions {
                val markerBitmap = BitmapFactory.decodeResource(resources, resId)
                return MarkerOptions(this)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                    .anchor(0.5F, if (resId == R.drawable.fin_mop_plugins_map_poi_history_item) 0.5F else 1F)
            }

            fun TencentLatLng.makeHistoryMarkerOptions(): MarkerOptions {
                val markerBitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_poi_history_item)
                return MarkerOptions(this)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                    .anchor(0.5F, 0.5F)
            }

            // Removes only the first history marker that matches exactly, both from the map and
            // from the list.
            fun removeMarkerAt(lat: Double, lng: Double) {
                if (historyMarkers.isEmpty()) return
                val marker = historyMarkers.find { it.position.latitude == lat && it.position.longitude == lng }
                marker?.let { itMarker ->
                    itMarker.remove()
                    historyMarkers.remove(itMarker)
                }
            }

            selectedMarker?.let { selected ->
                if (selected.position.latitude == lat && selected.position.longitude == lng) {
                    selectedMarker?.remove()
                    selectedMarker = it.addMarker(TencentLatLng(lat, lng).makeMarkerOptions(res))
                    // Because let is inline, this return leaves selectMarker itself and skips the
                    // demotion and re-add below.
                    return
                }

                selected.remove()
                // The old selection is redrawn at its own position with the history icon.
                historyMarkers.add(it.addMarker(selected.position.makeHistoryMarkerOptions()))
            }

            removeMarkerAt(lat, lng)
            selectedMarker = it.addMarker(TencentLatLng(lat, lng).makeMarkerOptions(res))
        }
    }

    /**
     * Clears the selection state only; the markers list is left alone.
     */
    override fun clearSelectedMarkers() {
        historyMarkers.forEach { it.remove() }
        historyMarkers.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    override fun setOnMapClick(listener: (Double, Double) -> Unit) {
        map?.setOnMapClickListener(object : TencentMap.OnMapClickListener {
            override fun onMapClick(latLng: com.tencent.tencentmap.mapsdk.maps.model.LatLng?) {
                // Passes only the latitude and longitude of the clicked point.
                listener.invoke(latLng!!.latitude, latLng.longitude)
            }

        })
    }

    override fun requestLocationEnabled(enabled: Boolean) {
        // Passes the flag to checkLocationPermission.
        checkLocationPermission(enabled)
    }

    /**
     * Only onDown calls the callback, so any touch reports at once. Every handler returns false so
     * the map still handles its gestures.
     */
    override fun setOnMapTouched(callback: () -> Unit) {
        map?.setTencentMapGestureListener(object : TencentMapGestureListener {
            override fun onMapStable() {
            }

            override fun onFling(velocityX: Float, velocityY: Float): Boolean {
                return false
            }

            override fun onUp(x: Float, y: Float): Boolean {
                return false
            }

            override fun onDown(x: Float, y: Float): Boolean {
                callback.invoke()
                return false
            }

            override fun onSingleTap(x: Float, y: Float): Boolean {
                return false
            }

            override fun onDoubleTap(x: Float, y: Float): Boolean {
                return false
            }

            override fun onLongPress(x: Float, y: Float): Boolean {
                return false
            }

            override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
                return false
            }

        })
    }

    /**
     * onLocationChanged gets the camera target on every change, and onLocationSelected gets the
     * final target when the movement settles.
     */
    override fun setMapListener(listener: LocationMapView.MapListener) {
        map?.setOnCameraChangeListener(object : TencentMap.OnCameraChangeListener {
            // This flag makes onMoveStarted fire once per camera movement, on the first change after
            // the previous movement finished. Null positions are ignored and leave the flag
            // unchanged.
            private var cameraMoveStarted = false
            override fun onCameraChange(position: CameraPosition?) {
                position?.let {
                    if (!cameraMoveStarted) {
                        listener.onMoveStarted()
                        cameraMoveStarted = true
                    }
                    listener.onLocationChanged(LatLng(it.target.latitude, it.target.longitude))
                }
            }

            override fun onCameraChangeFinished(position: CameraPosition?) {
                position?.let {
                    cameraMoveStarted = false
                    listener.onLocationSelected(LatLng(it.target.latitude, it.target.longitude))
                }
            }

        })
    }

    /**
     * The icon depends on the host's isSelectMode. The accuracy circle has no visible stroke and
     * takes its fill from a color resource. It does nothing while map is null.
     */
    override fun initLocationStyle() {
        map?.let {
            val myLocationStyle = MyLocationStyle()
            myLocationStyle.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, if (getHostActivity().isSelectMode) {
                R.drawable.fin_mop_plugins_map_base
            } else {
                R.drawable.fin_mop_plugins_map_location_marker
            })))
            myLocationStyle.myLocationType(1)
            myLocationStyle.strokeWidth(0)
            myLocationStyle.strokeColor(Color.TRANSPARENT)
            myLocationStyle.fillColor(ContextCompat.getColor(requireContext(),
                R.color.fin_mop_plugins_color_location_radius_fill))
            it.setMyLocationStyle(myLocationStyle)
        }
    }

    fun clearCache() {
        cache?.clear()
    }

    companion object Factory {
        /**
         * Reads the stored consent flags and passes them to the map and location SDKs. A Throwable
         * from either call is swallowed, so a fragment is returned anyway.
         */
        fun create(context: Context): TencentMapFragment {
            val mapAgreePrivacy = InitializerUtils.getTencentMapAgreePrivacy(context)
            val locationAgreePrivacy = InitializerUtils.getTencentLocationAgreePrivacy(context)
            try {
                TencentMapInitializer.setAgreePrivacy(mapAgreePrivacy)
            } catch (t: Throwable) {
            }
            try {
                TencentLocationManager.setUserAgreePrivacy(locationAgreePrivacy)
            } catch (t: Throwable) {
            }
            return TencentMapFragment()
        }
    }

    /**
     * Forwards a fix only when error is ERROR_OK and the location is non-null with both
     * coordinates non-zero; anything else is logged. A NaN direction leaves bearing unset. For
     * example, latitude 0.0 is logged and dropped.
     */
    override fun onLocationChanged(tencentLocation: TencentLocation?, error: Int, reason: String?) {
        if (error == TencentLocation.ERROR_OK && tencentLocation != null && tencentLocation.latitude != 0.0 && tencentLocation.longitude != 0.0) {
            locationListener?.onLocationChanged(Location(tencentLocation.provider).apply {
                latitude = tencentLocation.latitude
                longitude = tencentLocation.longitude
                accuracy = tencentLocation.accuracy
                tencentLocation.direction.takeIf { !it.isNaN() }?.let {
                    this.bearing = it.toFloat()
                }
            })
        } else {
            FLog.d("LocationTencentMapFragment", "located failure! tencent error:$error reason:$reason")
        }
    }

    /**
     * Status updates are ignored; only onLocationChanged drives the map.
     */
    override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
    }
}
