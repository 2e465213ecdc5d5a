/*
 * Runs on the UI thread when a network icon fails to load, and applies the bundled default marker
 * drawable instead. It then recomputes the callout offset on the shared options and, if the marker
 * has already been added, pushes those options to it.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.graphics.BitmapFactory
import androidx.fragment.app.FragmentActivity
import com.syvonix.mop.plugins.maps.R

internal class LoadFailureRunnable(
    val callback: AMapIconLoadCallback,
    val activity: FragmentActivity
) : Runnable {
    override fun run() {
        val bitmap =
            BitmapFactory.decodeResource(activity.resources, R.drawable.fin_mop_plugins_map_marker)
        applyMarkerIcon(
            activity,
            callback.optionsRef.element,
            bitmap,
            callback.marker
        )
        applyCalloutOffset(
            activity,
            callback.optionsRef.element,
            callback.marker
        )
        callback.addedRef.element?.setMarkerOptions(callback.optionsRef.element)
    }
}
