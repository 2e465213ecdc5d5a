package com.syvonix.lib.applet.modules.ext

import android.app.Activity

fun Activity.isFinishingOrDestroyed(): Boolean = isFinishing || isDestroyed

object ActivityUtils {
    @JvmStatic
    fun isActivityDestroyed(activity: Activity): Boolean = activity.isDestroyed
}
