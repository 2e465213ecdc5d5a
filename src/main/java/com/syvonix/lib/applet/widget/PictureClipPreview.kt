/*
 * Draws the bitmap fitted and centred in the view, multiplied by a pinch zoom held between 1 and
 * MAX_ZOOM; setting a new bitmap resets the zoom.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

/**
 * The image editor's preview: it shows the image fitted in the view; two fingers zoom it about the centre.
 */
class PictureClipPreview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var zoom = 1f
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val zoomDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each scale event multiplies in its factor, and the clamp keeps the image between its
            // fitted size and four times that.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            invalidate()
            return true
        }
    })

    fun setBitmapResource(bitmap: Bitmap) {
        this.bitmap = bitmap
        resetZoom()
    }

    /** Back to the fitted image. */
    fun resetZoom() {
        zoom = 1f
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        zoomDetector.onTouchEvent(event)
        // Touches are consumed only while there is an image, so with none they pass to the views
        // beneath.
        return bitmap != null
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        // The fit scale is the smaller ratio: a 1000×500 bitmap in a 400×400 view gives min(0.4,
        // 0.8) = 0.4, so at zoom 1 it is drawn 400×200 from y 100 to 300.
        val s = min(width.toFloat() / bmp.width, height.toFloat() / bmp.height) * zoom
        val w = bmp.width * s
        val h = bmp.height * s
        canvas.drawBitmap(bmp, null, RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), paint)
    }

    private companion object {
        const val MAX_ZOOM = 4f
    }
}
