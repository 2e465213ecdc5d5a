package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/** The result of loading an image; it may come on a background thread. */
interface BitmapCallback {
    /**
     * May be called on a background thread, so touch views only after switching to the main
     * thread.
     */
    fun onLoadSuccess(bitmap: Bitmap)

    /**
     * Carries no reason for the failure.
     */
    fun onLoadFailure()
}
