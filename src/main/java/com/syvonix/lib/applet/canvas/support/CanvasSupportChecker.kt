package com.syvonix.lib.applet.canvas.support

import android.app.Activity

/** Whether the screen can draw the new (hardware accelerated) canvas. */
class CanvasSupportChecker private constructor(private val activity: Activity) {
    /**
     * False when the activity has no window.
     */
    fun isNewCanvasSupported(): Boolean = activity.window?.decorView?.isHardwareAccelerated == true

    companion object {
        @JvmStatic
        fun from(activity: Activity) = CanvasSupportChecker(activity)
    }
}
