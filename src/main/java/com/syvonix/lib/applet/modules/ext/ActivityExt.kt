/*
 * Small checks on activities and contexts: whether an activity is finishing or destroyed, and
 * whether the app's manifest requests a permission.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

fun Activity.isFinishingOrDestroyed(): Boolean = isFinishing || isDestroyed

object ActivityUtils {
    /**
     * Unlike isFinishingOrDestroyed, this ignores an activity that is only finishing.
     */
    @JvmStatic
    fun isActivityDestroyed(activity: Activity): Boolean = activity.isDestroyed
}

/** Whether the app's manifest asks for the permission (`uses-permission`). */
fun Context.isPermissionDeclared(permission: String): Boolean =
    packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions?.contains(permission) == true
