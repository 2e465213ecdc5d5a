package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.os.Bundle
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView

/**
 * Lifecycle and selection contract for a chooser screen, driven by LocationActivity.
 */
interface ChooseView {
    fun getSelectionCount(): Int
    fun isSelectable(): Boolean
    /**
     * Receives the host activity together with its option bundle.
     */
    fun onCreateView(out: LocationActivity, options: Bundle?)
    fun onItemSelected(item: LocationMapView<*>)
    fun onDestroy()

    fun onResume()

}
