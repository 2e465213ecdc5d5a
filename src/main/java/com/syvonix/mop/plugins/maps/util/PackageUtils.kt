/*
 * Reports whether an installed package is enabled, and returns false when the package is not
 * installed.
 */
package com.syvonix.mop.plugins.maps.util

import android.content.pm.PackageManager

fun isPackageEnabled(
    packageName: String,
    packageManager: PackageManager
) = try {
    packageManager.getApplicationInfo(packageName, 0).enabled
} catch (e: PackageManager.NameNotFoundException) {
    false
}
