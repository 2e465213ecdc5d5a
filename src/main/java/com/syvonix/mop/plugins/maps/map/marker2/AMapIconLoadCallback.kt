/*
 * Receives the result of a network marker icon load and hands it to the UI thread as a success or
 * failure runnable. The two refs let those runnables edit the same options that addMarker used and
 * reach the map marker once it exists.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.graphics.Bitmap
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.map.fragment.AMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import kotlin.jvm.internal.Ref

internal class AMapIconLoadCallback(
    val fragment: AMapFragment,
    val densityDpi: Int,
    val optionsRef: Ref.ObjectRef<MarkerOptions>,
    val marker: Marker,
    val addedRef: Ref.ObjectRef<com.amap.api.maps.model.Marker?>
) : BitmapCallback {

    override fun onLoadSuccess(bitmap: Bitmap) {
        // If the fragment has no activity, the result is dropped and the marker keeps its
        // one-pixel placeholder icon.
        fragment.activity?.let {
            it.runOnUiThread(LoadSuccessRunnable(this, bitmap, it))
        }
    }

    override fun onLoadFailure() {
        fragment.activity?.let {
            it.runOnUiThread(LoadFailureRunnable(this, it))
        }
    }
}
