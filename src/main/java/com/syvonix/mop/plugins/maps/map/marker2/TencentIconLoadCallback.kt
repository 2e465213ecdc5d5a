/*
 * Receives the result of an asynchronous marker icon download and switches to the UI thread to
 * apply it. A successful bitmap is scaled from 480 dpi to the device density. A failed load
 * decodes the bundled default marker drawable instead. Both paths then read the Tencent marker
 * through the supplier, which may yield null, and call applyIcon then applyCallout, so the
 * MarkerOptions and any existing marker get the icon and info-window offset.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.control.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.Marker as TencentMarker

internal class TencentIconLoadCallback(
    private val fragment: TencentMapFragment,
    private val dpi: Int,
    private val tencentMarkerSupplier: () -> TencentMarker?,
    private val options: MarkerOptions,
    private val marker: Marker
) : BitmapCallback {

    /**
     * When the fragment has no activity, the result is dropped and no icon or offset is applied.
     */
    override fun onLoadFailure() {
        val activity = fragment.activity
        if (activity != null) {
            activity.runOnUiThread(DefaultIconRunnable(activity))
        }
    }

    override fun onLoadSuccess(bitmap: Bitmap) {
        val activity = fragment.activity
        if (activity != null) {
            activity.runOnUiThread(ScaledIconRunnable(bitmap, activity))
        }
    }

    private inner class ScaledIconRunnable(
        private val bitmap: Bitmap,
        private val activity: FragmentActivity
    ) : Runnable {
        override fun run() {
            // Scale the downloaded icon from 480 dpi to the screen density
            val scale = dpi.toFloat() / 480
            // Example: at 240 dpi the scale is 0.5, so a 96x96 download becomes 48x48.
            val width = (bitmap.width * scale).toInt()
            val height = (bitmap.height * scale).toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            // The supplier is read only now, after the download, so it can return a marker that
            // was created while the load was in flight.
            val tencentMarker = tencentMarkerSupplier()
            applyIcon(activity, options, scaledBitmap, marker, tencentMarker)
            applyCallout(activity, options, marker, tencentMarker)
        }
    }

    private inner class DefaultIconRunnable(private val activity: FragmentActivity) : Runnable {
        override fun run() {
            val bitmap = BitmapFactory.decodeResource(
                activity.resources,
                R.drawable.fin_mop_plugins_map_marker
            )
            // The default icon still goes through applyIcon, so a model width and height resize it
            // just like a downloaded image.
            val tencentMarker = tencentMarkerSupplier()
            applyIcon(activity, options, bitmap, marker, tencentMarker)
            applyCallout(activity, options, marker, tencentMarker)
        }
    }
}
