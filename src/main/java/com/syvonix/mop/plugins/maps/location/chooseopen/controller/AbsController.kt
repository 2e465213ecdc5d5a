/*
 * Base for location-choosing controllers. It holds weak references to the hosting LocationActivity
 * and its map view, so neither outlives onDestroy. onCreate stores the activity and wires the back
 * button. onMapFragmentBound stores the map, turns on location, and wires the locate button, which
 * recenters the map and reports the center to onLocationSelected. On each onResume the map follows
 * the system night mode.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.map.model.LatLng
import java.lang.ref.WeakReference

abstract class AbsController(appId: String, val sdk: String) : LocationController {

    /**
     * Changed only through setNightMode, which moveMap calls; updateNightMode passes the system
     * mode to the map without touching this flag.
     */
    private var nightMode = false

    private var activityRef: WeakReference<LocationActivity>? = null
    private var fragmentRef: WeakReference<LocationMapView<*>>? = null

    fun withFragment(callback: (LocationMapView<*>) -> Unit) {
        fragmentRef?.get()?.let(callback)
    }

    fun isNightMode() = nightMode

    override fun onDestroy() {
        activityRef?.clear()
        activityRef = null
        fragmentRef?.clear()
        fragmentRef = null
    }

    override fun onResume() {
        withActivity { updateNightMode(this) }
    }

    fun setNightMode(value: Boolean) {
        this.nightMode = value
    }

    override fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?) {
        activityRef = WeakReference(activity)
        // Before onMapFragmentBound stores a fragment this reaches no map. onResume runs it again,
        // which applies the mode once a fragment exists.
        updateNightMode(activity)
        activity.findViewById<View>(R.id.backBtn).setOnClickListener {
            activity.onBackPressed()
        }
    }

    override fun onMapFragmentBound(mapFragment: LocationMapView<*>) {
        fragmentRef = WeakReference(mapFragment)
        mapFragment.initLocationStyle()
        mapFragment.requestLocationEnabled(true)
        withActivity {
            findViewById<View>(R.id.locationIv).setOnClickListener {
                mapFragment.getCenter()?.apply {
                    // The camera goes to the map's own current center at zoom 16, so a tap only
                    // rezooms before reporting that point.
                    val zoomLevel = 16f
                    mapFragment.moveCamera(latitude, longitude, zoomLevel)
                    onLocationSelected(this)
                }
            }
        }

    }

    abstract fun onLocationSelected(latLng: LatLng)

    private fun updateNightMode(activity: Activity) {
        // Only UI_MODE_NIGHT_YES under the mask counts as night, so an undefined mode is treated
        // as day.
        val nightMode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        FLog.d("AbsController", "onResume isNightMode=$nightMode")
        withFragment { fragment ->
            fragment.apply {
                setNightMode(nightMode)
            }
        }
    }

    fun <R> withActivity(callback: LocationActivity.() -> R): R? {
        // Null before onCreate, after onDestroy, or once the activity has been collected.
        val ref = activityRef?.get() ?: return null
        return ref.callback()
    }

    companion object

    fun moveMap(lat: Double, lng: Double, zoom: Float?, nightMode: Boolean) {
        withFragment {
            it.moveCamera(lat, lng, zoom)
            // Sets the controller flag and the map together so isNightMode matches the map; with
            // no map bound neither changes.
            setNightMode(nightMode)
            it.setNightMode(nightMode)
        }
    }
}
