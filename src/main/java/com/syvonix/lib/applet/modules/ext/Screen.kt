package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Rounded to the nearest pixel: 10dp at density 2.625 is 26.25 + 0.5, which becomes 26.
 */
fun Context.dp2px(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

/**
 * Not rounded, for sizes that keep their fractions.
 */
fun Context.dp2px(dp: Float): Float = dp * resources.displayMetrics.density

/** A screen of at least 600dp at its smallest side. */
fun Context.isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

fun Context.screenOrientation(): Int = resources.configuration.orientation

fun Context.windowHeight(): Int = resources.displayMetrics.heightPixels

/** Runs block on the main thread: at once when called there, else posted to it. */
fun Context.runOnUiThread(block: () -> Unit) {
    when {
        // An Activity uses its own runOnUiThread, which also runs at once when called on the main
        // thread.
        this is Activity -> runOnUiThread(block)
        Looper.myLooper() == Looper.getMainLooper() -> block()
        else -> Handler(Looper.getMainLooper()).post(block)
    }
}


/**
 * False for landscape and for an undefined orientation.
 */
fun isPortrait(orientation: Int): Boolean = orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
