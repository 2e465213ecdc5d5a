package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * The image editor's crop view: it shows the image fitted in the view under a crop frame. A drag on a
 * corner of the frame resizes it, a drag inside moves it; the frame may be locked to an aspect ratio.
 */
class PictureClipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var source: Bitmap? = null

    /** The source as turned by the rotations so far. */
    private var bitmap: Bitmap? = null
    /**
     * ratioW 0 means a free frame, so lockRatio(0, 0) unlocks it.
     */
    private var ratioW = 0
    private var ratioH = 0

    /** The crop frame, in the pixels of [bitmap]. */
    private val frame = RectF()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    /**
     * The corner hit area in screen pixels; divided by the scale it is also the frame's smallest
     * size in bitmap pixels.
     */
    private val touchRadius = 24 * resources.displayMetrics.density

    /** The corner being dragged (0 top left, 1 top right, 2 bottom right, 3 bottom left), [MOVE] or -1. */
    private var dragging = -1
    private var lastX = 0f
    private var lastY = 0f

    fun setBitmapResource(bitmap: Bitmap) {
        source = bitmap
        reset()
    }

    /** Locks the frame to the aspect ratio w:h. */
    fun lockRatio(w: Int, h: Int) {
        ratioW = w
        ratioH = h
        resetFrame()
    }

    /** Undoes the rotations and the crop. */
    fun reset() {
        bitmap = source
        resetFrame()
    }

    /** Turns the image 90° clockwise, and a free frame with it. */
    fun rotate() {
        val old = bitmap ?: return
        // The turn makes a new bitmap with width and height swapped.
        bitmap = Bitmap.createBitmap(old, 0, 0, old.width, old.height, Matrix().apply { postRotate(90f) }, true)
        if (ratioW > 0) {
            // A locked frame is recentred instead, as turning it would swap its ratio.
            resetFrame()
        } else {
            // A point (x, y) of the old image lies at (oldHeight - y, x) after the turn; e.g. in a
            // 400×300 image the frame 0,0,100,50 becomes 250,0,300,100.
            frame.set(old.height - frame.bottom, frame.left, old.height - frame.top, frame.right)
            invalidate()
        }
    }

    /** The part of the turned image inside the frame. */
    fun clip(): Bitmap {
        val bmp = bitmap!!
        val r = Rect()
        frame.round(r)
        return Bitmap.createBitmap(bmp, r.left, r.top, r.width(), r.height())
    }

    /** The whole image, or the largest centred frame of the locked ratio. */
    private fun resetFrame() {
        val bmp = bitmap ?: return
        var w = bmp.width.toFloat()
        var h = bmp.height.toFloat()
        if (ratioW > 0) {
            // Width leads; if the height would not fit, height leads. Example: 4:3 on 1000×600
            // gives h 750 > 600, so 800×600 at 100,0,900,600.
            h = w * ratioH / ratioW
            if (h > bmp.height) {
                h = bmp.height.toFloat()
                w = h * ratioW / ratioH
            }
        }
        frame.set((bmp.width - w) / 2, (bmp.height - h) / 2, (bmp.width + w) / 2, (bmp.height + h) / 2)
        invalidate()
    }

    private fun scale(bmp: Bitmap) = min(width.toFloat() / bmp.width, height.toFloat() / bmp.height)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bmp = bitmap ?: return false
        val s = scale(bmp)
        // Screen points become bitmap pixels: the centred image's offset is taken away, then the
        // result is divided by the scale.
        val x = (event.x - (width - bmp.width * s) / 2) / s
        val y = (event.y - (height - bmp.height * s) / 2) / s
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val corners = listOf(frame.left to frame.top, frame.right to frame.top, frame.right to frame.bottom, frame.left to frame.bottom)
                // -1 when no corner is within touchRadius on screen; a corner wins over a move
                // from inside the frame.
                dragging = corners.indexOfFirst { abs(it.first - x) * s <= touchRadius && abs(it.second - y) * s <= touchRadius }
                if (dragging < 0 && frame.contains(x, y)) dragging = MOVE
                // Returning false on the down event leaves the rest of a touch outside the frame
                // to other views.
                if (dragging < 0) return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging == MOVE) {
                    // The step is clamped so the moved frame never leaves the bitmap.
                    val dx = (x - lastX).coerceIn(-frame.left, bmp.width - frame.right)
                    val dy = (y - lastY).coerceIn(-frame.top, bmp.height - frame.bottom)
                    frame.offset(dx, dy)
                } else if (dragging >= 0) {
                    // The finger is clamped to the bitmap; touchRadius / s keeps the frame at
                    // least as large as a corner's hit area on screen.
                    dragCorner(bmp, x.coerceIn(0f, bmp.width.toFloat()), y.coerceIn(0f, bmp.height.toFloat()), touchRadius / s)
                }
                invalidate()
            }
            else -> dragging = -1
        }
        // Kept for every event, so each move step is measured from the previous event.
        lastX = x
        lastY = y
        return true
    }

    /** Moves the dragged corner to x, y (in bitmap pixels), the opposite corner staying where it is. */
    private fun dragCorner(bmp: Bitmap, x: Float, y: Float, minSize: Float) {
        val right = dragging == 1 || dragging == 2
        val bottom = dragging == 2 || dragging == 3
        // ax, ay is the opposite corner, which stays fixed.
        val ax = if (right) frame.left else frame.right
        val ay = if (bottom) frame.top else frame.bottom
        val maxW = if (right) bmp.width - ax else ax
        val maxH = if (bottom) bmp.height - ay else ay
        // At least minSize and at most the room to the bitmap's edge; when the room is smaller
        // than minSize, the room wins.
        var w = (if (right) x - ax else ax - x).coerceAtLeast(minSize).coerceAtMost(maxW)
        var h = (if (bottom) y - ay else ay - y).coerceAtLeast(minSize).coerceAtMost(maxH)
        if (ratioW > 0) {
            h = w * ratioH / ratioW
            // Under a locked ratio the width sets the height, unless that would overflow; then the
            // height sets the width.
            if (h > maxH) {
                h = maxH
                w = h * ratioW / ratioH
            }
        }
        frame.set(if (right) ax else ax - w, if (bottom) ay else ay - h, if (right) ax + w else ax, if (bottom) ay + h else ay)
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        val s = scale(bmp)
        val left = (width - bmp.width * s) / 2
        val top = (height - bmp.height * s) / 2
        val image = RectF(left, top, left + bmp.width * s, top + bmp.height * s)
        val clip = RectF(left + frame.left * s, top + frame.top * s, left + frame.right * s, top + frame.bottom * s)
        canvas.drawBitmap(bmp, null, image, bitmapPaint)
        // Four strips shade above, below, left and right of the frame, leaving the frame itself
        // unshaded.
        canvas.drawRect(image.left, image.top, image.right, clip.top, shadePaint)
        canvas.drawRect(image.left, clip.bottom, image.right, image.bottom, shadePaint)
        canvas.drawRect(image.left, clip.top, clip.left, clip.bottom, shadePaint)
        canvas.drawRect(clip.right, clip.top, image.right, clip.bottom, shadePaint)
        canvas.drawRect(clip, framePaint)
    }

    private companion object {
        /**
         * Outside the corner indices 0 to 3.
         */
        const val MOVE = 4
    }
}
