package com.syvonix.mop.plugins.maps.map.util

/** The map SDKs that the app holds. */
object MarkerUtils {
    private fun isAvailable(className: String) = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    @JvmStatic
    fun isAmapMapAvailable() = isAvailable("com.amap.api.maps.AMap")

    @JvmStatic
    fun isBaiduMapAvailable() = isAvailable("com.baidu.mapapi.map.BaiduMap")

    @JvmStatic
    fun isTencentMapAvailable() = isAvailable("com.tencent.tencentmap.mapsdk.maps.TencentMap")
}
