/*
 * Converts dp to pixels by multiplying by the screen density and truncating. For example, 3 dp at
 * density 1.5 gives 4.
 */
package com.syvonix.mop.plugins.maps.util.dimen

import android.content.Context
import android.view.View

fun Context.dip(dp: Int): Int {
    return (dp * resources.displayMetrics.density).toInt()
}

fun Context.dip(dp: Float): Int {
    return (dp * resources.displayMetrics.density).toInt()
}

fun View.dip(dp: Int): Int {
    return context.dip(dp)
}

fun View.dip(dp: Float): Int {
    return context.dip(dp)
}
