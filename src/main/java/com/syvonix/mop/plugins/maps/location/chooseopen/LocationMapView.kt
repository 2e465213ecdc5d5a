/*
 * Defines what each map fragment offers LocationActivity: camera moves, markers, the location
 * layer, night mode and event callbacks. Two default methods tie the map to its host.
 * attachToActivity passes the map to the activity's controller, and checkLocationPermission turns
 * the location layer on or off.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.Manifest
import androidx.annotation.DrawableRes
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.model.LatLng

interface LocationMapView<M> {

    fun getHostActivity(): LocationActivity

    fun setLocationEnabled(enabled: Boolean)

    fun requestLocationEnabled(enabled: Boolean)

    fun addMarkerAt(lat: Double, lng: Double)

    /**
     * The default icon is filled in at the call site, so implementations always receive a concrete
     * drawable id.
     */
    fun selectMarker(
        lat: Double, lng: Double,
        @DrawableRes iconRes: Int = R.drawable.fin_mop_plugins_map_marker
    )

    fun clearSelectedMarkers()

    fun moveCamera(
        lat: Double?,
        lng: Double?,
        scale: Float?
    )

    fun getCenter(): LatLng?

    fun setNightMode(nightMode: Boolean)

    fun setLogoBottomMargin(margin: Int)

    fun initLocationStyle()

    fun setOnMapClick(callback : (latitude : Double, longitude : Double) -> Unit)

    fun setOnMyLocationChanged(callback : (latitude : Double, longitude : Double) -> Unit)

    fun setOnMarkerClick(onMarkerClick: (LatLng, Boolean) -> Unit)

    fun setOnMapTouched(action: () -> Unit)

    fun setMapListener(listener: MapListener)

    interface MapListener {
        fun onMoveStarted()

        fun onLocationChanged(latLng: LatLng)

        fun onLocationSelected(latLng: LatLng)
    }

    /**
     * This must run after the host's onCreate has assigned its map fragment.
     */
    fun attachToActivity() {
        getHostActivity().bindMapFragment()
    }

    /**
     * Enables the location layer only when the location permissions are granted;
     * otherwise, or when [enabled] is false, keeps it disabled.
     */
    fun checkLocationPermission(enabled: Boolean) {
        if (enabled) {
            // Fine and coarse location are requested together. The layer changes only inside these
            // callbacks, and the denied and applet-disallowed cases are handled the same way.
            getHostActivity().askForPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ).onGranted {
                setLocationEnabled(true)
            }.onDenied {
                setLocationEnabled(false)
            }.onDisallowByApplet {
                setLocationEnabled(false)
            }.go()
        } else {
            setLocationEnabled(false)
        }
    }

}
