/*
 * Shows an AMap map inside a location-picking screen and implements LocationMapView so the host
 * activity can drive it without touching AMap types. createFragment applies the AMap privacy flags
 * and builds the fragment with zoom controls and rotation turned off. onViewCreated then calls
 * bindMapController, and the host registers its click, touch, camera and location callbacks
 * through the setOn… methods. selectMarker and clearSelectedMarkers share selectedMarker and
 * historyMarkers: a new selection turns the previous one into a history marker. Markers from
 * addMarkerAt live in a separate list. The map switches between night and normal type whenever the
 * system night mode changes.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.amap

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import androidx.core.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.SupportMapFragment
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.help.Inputtips
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.util.dimen.dip
import com.syvonix.mop.plugins.maps.map.model.LatLng
import java.util.LinkedList

class LocationAMapFragment : SupportMapFragment(), LocationMapView<Marker> {
    private var inputTips: Inputtips? = null
    /**
     * Holds only the markers created by addMarkerAt; the public markers getter returns this same
     * list, so callers can change it directly.
     */
    private val markersLazy: MutableList<Marker> by lazy { ArrayList<Marker>() }
    val markers: MutableList<Marker>
        get() = markersLazy
    /**
     * At most one current selection; selectMarker replaces it, and it is null until the first
     * selection or after clearSelectedMarkers.
     */
    private var selectedMarker: Marker? = null
    /**
     * Earlier selections, drawn with the history icon, in the order they were deselected.
     */
    private val historyMarkers = LinkedList<Marker>()
    /**
     * Throws ClassCastException if the fragment is hosted by anything other than LocationActivity.
     */
    override fun getHostActivity(): LocationActivity = getActivity() as LocationActivity

    fun getInputTips(): Inputtips? {
        return inputTips
    }

    override fun initLocationStyle() {

        val map = this.map
        val style = MyLocationStyle()
        // AMap takes this interval in milliseconds, so the blue-dot location refreshes about every
        // two seconds.
        style.interval(2000)

        // Select mode shows a different my-location icon from plain viewing mode.
        var resId: Int = if (getHostActivity().isSelectMode) {
            R.drawable.fin_mop_plugins_map_base;
        } else {
            R.drawable.fin_mop_plugins_map_location_marker
        }
        style.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, resId)))
        style.myLocationType(5)
        style.strokeWidth(0f)
        style.strokeColor(Color.TRANSPARENT)
        // context!! throws if this is called while the fragment is detached.
        style.radiusFillColor(ContextCompat.getColor(context!!, R.color.fin_mop_plugins_color_location_radius_fill))
        map.myLocationStyle = style

    }

    fun bindMapController() {
        attachToActivity()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Masking uiMode keeps only the night bits, so the night map type is used only when the
        // system reports UI_MODE_NIGHT_YES.
        setMapStyle(resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setMapStyle(newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Turns off location updates when the view goes away and drops the input-tips listener so
        // it no longer points at this fragment.
        setLocationEnabled(false)
        inputTips?.setInputtipsListener(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindMapController()
    }

    override fun setLogoBottomMargin(margin: Int) {
        val map = this.map
        val uiSettings = map.uiSettings
        // dip(3) is added on top of the requested margin, so the logo always sits a little higher
        // than the caller asked.
        uiSettings.setLogoBottomMargin(margin + requireActivity().dip(3))
    }

    override fun setNightMode(nightMode: Boolean) {
        setMapStyle(nightMode)
    }

    override fun setOnMarkerClick(listener: (LatLng, Boolean) -> Unit) {
        map.setOnMarkerClickListener {
            val position = it.position
            // true when the clicked marker is the selected one or one of the history markers
            val isInHistory = selectedMarker?.let { marker ->
                marker.position.latitude == position.latitude && marker.position.longitude == position.longitude
            } == true || historyMarkers.any { marker -> marker.position.latitude == position.latitude && marker.position.longitude == position.longitude }
            // The flag tells the host whether the tap hit an existing choice or a plain
            // addMarkerAt marker.
            listener.invoke(LatLng(position.latitude, position.longitude), isInHistory)
            // Returning true tells AMap the click has been handled, so it does not run its own
            // marker-click behaviour.
            return@setOnMarkerClickListener true
        }
    }

    override fun requestLocationEnabled(enabled: Boolean) {
        checkLocationPermission(enabled)
    }

    override fun setLocationEnabled(enabled: Boolean) {
        val map = this.map
        map.isMyLocationEnabled = enabled
    }

    override fun setOnMyLocationChanged(listener: (Double, Double) -> Unit) {
        map.setOnMyLocationChangeListener {
            // A zero latitude or longitude is treated as "no fix yet" and the update is dropped.
            if (it.latitude != 0.0 && it.longitude != 0.0) {
                listener.invoke(it.latitude, it.longitude)
            }
        }
    }

    fun setMapStyle(nightMode: Boolean) {
        val map = this.map
        map.mapType = if (nightMode) AMap.MAP_TYPE_NIGHT else AMap.MAP_TYPE_NORMAL
    }

    override fun moveCamera(lat: Double?, lng: Double?, zoom: Float?) {
        val map = this.map
        val cameraPosition: CameraPosition = map.cameraPosition
        // Any null argument keeps the current camera value, and tilt and bearing are always kept.
        // For example, moveCamera(null, null, 15f) animates to zoom 15 around the current target.
        val cameraUpdate = CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                        com.amap.api.maps.model.LatLng(lat
                                ?: cameraPosition.target.latitude, lng
                                ?: cameraPosition.target.longitude),
                        zoom ?: cameraPosition.zoom,
                        cameraPosition.tilt,
                        cameraPosition.bearing
                )
        )
        map.animateCamera(cameraUpdate)
    }

    override fun getCenter(): LatLng? {
        val map = this.map
        // Returns the device's last known location, not the camera target.
        val location: Location? = map.myLocation
        // With no fix, or a zero coordinate, this logs the value and returns null, so callers must
        // handle null.
        if (location == null || location.latitude == 0.0 || location.longitude == 0.0) {
            FLog.e("LocationAMapFragment", "getCenter:$location")
            return null
        }
        return LatLng(location.latitude, location.longitude)
    }

    override fun addMarkerAt(lat: Double, lng: Double) {
        val map = this.map
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_marker)
        val options: MarkerOptions = MarkerOptions().position(com.amap.api.maps.model.LatLng(lat, lng))
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        val marker = map.addMarker(options)
        markers.add(marker)
    }

    /**
     * Case trace: with A selected, selecting B turns A into a history marker and draws B.
     * Selecting A again turns B into history, removes A's history marker and draws A as the
     * selection. Selecting the current position again only redraws it with the new resId.
     */
    override fun selectMarker(lat: Double, lng: Double, resId: Int) {
        val map = this.map
        val historyMarkerIconProvider = { latLng: com.amap.api.maps.model.LatLng ->
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_mop_plugins_map_poi_history_item)
            MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(0.5f, 0.5f)
        }
        val markerIconProvider = { latLng: com.amap.api.maps.model.LatLng, resId: Int ->
            val bitmap = BitmapFactory.decodeResource(resources, resId)
            MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .anchor(0.5f, if (R.drawable.fin_mop_plugins_map_poi_history_item == resId) 0.5f else 1f)
        }
        val removeHistoryMarker = { lat: Double, lng: Double ->
            historyMarkers.find {
                it.position.latitude == lat && it.position.longitude == lng
            }?.let {
                it.remove()
                historyMarkers.remove(it)
            }
            Unit
        }
        selectedMarker?.let {
            val old = it.position
            // Exact double comparison, so the same point reached through rounding is treated as a
            // different place.
            if (old.latitude == lat && old.longitude == lng) {
                selectedMarker?.remove()
                selectedMarker = map.addMarker(markerIconProvider.invoke(com.amap.api.maps.model.LatLng(lat, lng), resId))
                // Returning early skips the history removal below, which is not needed because no
                // history marker exists at the current selection.
                return
            } else {
                it.remove()
                // The old selection is redrawn as a history marker before the new one is added.
                historyMarkers.add(map.addMarker(historyMarkerIconProvider.invoke(old)))
            }
        }
        // Removes any history marker at the new position so the selected and history icons do not
        // overlap.
        removeHistoryMarker.invoke(lat, lng)
        selectedMarker = map.addMarker(markerIconProvider.invoke(com.amap.api.maps.model.LatLng(lat, lng), resId))
    }

    /**
     * markers added by addMarkerAt are not removed here; only history and selected markers are
     * cleared.
     */
    override fun clearSelectedMarkers() {
        historyMarkers.forEach {
            it.remove()
        }
        // The markers are first removed from the map and then from the list, so none stay visible
        // without a reference.
        historyMarkers.clear()
        selectedMarker?.remove()
        selectedMarker = null
    }

    override fun setOnMapClick(listener: (Double, Double) -> Unit) {
        map.setOnMapClickListener {
            listener.invoke(it.latitude, it.longitude)
        }
    }

    override fun setOnMapTouched(listener: () -> Unit) {
        map.setOnMapTouchListener {
            // Fires only on ACTION_DOWN, so the host gets one call per gesture instead of one per
            // move event.
            if (it.action == MotionEvent.ACTION_DOWN) {
                listener.invoke()
            }
        }
    }

    override fun setMapListener(listener: LocationMapView.MapListener) {
        map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {

            // set while the camera is moving, so the start callback fires once per movement
            private var touch = false

            override fun onCameraChange(position: CameraPosition?) {
                position?.let {
                    // onMoveStarted fires on the first change after a finish; the flag is cleared
                    // only in onCameraChangeFinish, so a missed finish would suppress the next
                    // start.
                    if (!touch) {
                        listener.onMoveStarted()
                        touch = true
                    }
                    val target = it.target
                    // Called on every camera frame, while onLocationSelected below fires once with
                    // the final target.
                    listener.onLocationChanged(LatLng(target.latitude, target.longitude))
                }
            }

            override fun onCameraChangeFinish(position: CameraPosition?) {
                position?.let {
                    // Clearing the flag here re-arms onMoveStarted for the next movement.
                    touch = false
                    val target = it.target
                    listener.onLocationSelected(LatLng(target.latitude, target.longitude))
                }
            }

        })
    }

    companion object Factory {
        fun createFragment(context: Context): LocationAMapFragment {
            // Indexes 0, 1 and 2 of the returned flags are passed to AMap's privacy calls, which
            // must run before any map is created.
            val privacyFlags = InitializerUtils.getAmapAgreePrivacy(context)
            val privacyStatus = privacyFlags[0]
            val privacyShowStatus = privacyFlags[1]
            val privacyAgreeStatus = privacyFlags[2]
            // Errors from the privacy calls are swallowed, so the fragment is still created even
            // if they fail.
            try {
                MapsInitializer.updatePrivacyShow(context, privacyStatus, privacyShowStatus)
            } catch (ignore: Throwable) {
            }
            try {
                MapsInitializer.updatePrivacyAgree(context, privacyAgreeStatus)
            } catch (ignore: Throwable) {
            }
            val fragment = LocationAMapFragment()
            // newInstance returns a plain SupportMapFragment, so only its arguments (which carry
            // the AMapOptions) are copied onto this subclass.
            fragment.arguments = newInstance(AMapOptions().zoomControlsEnabled(false).rotateGesturesEnabled(false)).arguments
            return fragment
        }
    }
}
