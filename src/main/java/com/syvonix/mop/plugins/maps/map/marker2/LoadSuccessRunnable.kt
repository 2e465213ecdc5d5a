/*
 * Runs on the UI thread after a network icon loads. It scales the image to the device density,
 * applies it and the callout offset to the shared options, then updates the added marker if one
 * exists.
 */
package com.syvonix.mop.plugins.maps.map.marker2

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity

internal class LoadSuccessRunnable(
    val callback: AMapIconLoadCallback,
    val bitmap: Bitmap,
    val activity: FragmentActivity
) : Runnable {
    override fun run() {
        val targetDensity = callback.densityDpi
        // Downloads are treated as 480-dpi images. For example, 120x120 at densityDpi 320 gives
        // scale 0.667 and an 80x80 bitmap, which applyMarkerIcon may then resize to the model's
        // width and height.
        val scale = targetDensity.toFloat() / 480
        val width = (bitmap.width * scale).toInt()
        val height = (bitmap.height * scale).toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        applyMarkerIcon(
            activity,
            callback.optionsRef.element,
            scaledBitmap,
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
