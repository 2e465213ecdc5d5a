package com.syvonix.mop.plugins.maps.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

/**
 * Measures and lays out the view at its natural size and draws it into a new bitmap.
 * Returns null when the bitmap cannot be created or drawn.
 */
fun captureView(view: View): Bitmap? {
    // UNSPECIFIED lets the view pick its own size rather than fit a parent, so the bitmap matches
    // its content.
    val width = View.MeasureSpec.makeMeasureSpec(
        0, View.MeasureSpec.UNSPECIFIED
    )
    val height = View.MeasureSpec.makeMeasureSpec(
        0, View.MeasureSpec.UNSPECIFIED
    )
    view.measure(width, height)

    val specWidth = view.measuredWidth
    val specHeight = view.measuredHeight

    view.layout(0, 0, specWidth, specHeight)

    // createBitmap throws when a measured side is zero, so a view that measures empty yields null.
    var bitmap: Bitmap? = null
    try {
        bitmap = Bitmap.createBitmap(
            specWidth, specHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        view.draw(canvas)
    } catch (e: Throwable) {
        e.printStackTrace()
        bitmap = null
    }
    return bitmap
}

/**
 * Created once on first use and shared by every caller, so drawing into it changes it for all of
 * them.
 */
val onePixelBitmap: Bitmap by lazy {
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.TRANSPARENT)
    }
}
