/*
 * Defines what a controller must provide for a LocationActivity screen: its layout, plus handling
 * of lifecycle, back-press and map-binding events.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.os.Bundle
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView

interface LocationController {
    fun getLayoutId(): Int
    fun handleBackPressed(): Boolean
    /**
     * Receives the host activity together with its saved state.
     */
    fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?)
    /**
     * The star projection accepts a map view of any type argument.
     */
    fun onMapFragmentBound(mapFragment: LocationMapView<*>)
    fun onDestroy()

    fun onResume()

}
