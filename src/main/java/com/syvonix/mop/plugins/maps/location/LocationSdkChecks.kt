/*
 * Reports whether each location SDK is present at runtime by loading one of its classes by name.
 * Each check is independent and runs on every call. A missing class gives false instead of an
 * exception.
 */
@file:JvmName("LocationSdkChecks")

package com.syvonix.mop.plugins.maps.location

fun isBaiduAvailable(): Boolean {
    return try {
        // Only the class lookup matters here. The loaded class is discarded, and reaching the next
        // line means the SDK is on the classpath.
        Class.forName("com.baidu.location.BDLocation")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

fun isAmapAvailable(): Boolean {
    return try {
        Class.forName("com.amap.api.location.AMapLocation")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

fun isGoogleAvailable(): Boolean {
    return try {
        Class.forName("com.google.android.gms.location.LocationResult")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

fun isTencentAvailable(): Boolean {
    return try {
        Class.forName("com.tencent.map.geolocation.TencentLocation")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
