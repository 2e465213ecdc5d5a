package com.syvonix.mop.plugins.maps.map.util

import android.content.Context
import android.graphics.Color
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.IMapFragment
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer.UsingMap
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import com.amap.api.maps.model.LatLng as AMapLatLng
import com.amap.api.maps.model.Marker as AMapMarker
import com.baidu.mapapi.model.LatLng as BaiduLatLng
import com.baidu.mapapi.map.Marker as BaiduMarker
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment

/**
 * The map SDK in use, and the markers of each SDK as the plug-in reads and moves them.
 */
object MarkerUtils {
    private val mapClasses = linkedMapOf(
        UsingMap.AMAP to ("amap" to "com.amap.api.maps.AMap"),
        UsingMap.BAIDU to ("baidu" to "com.baidu.mapapi.map.BaiduMap"),
        UsingMap.TENCENT to ("tencent" to "com.tencent.tencentmap.mapsdk.maps.TencentMap"),
        UsingMap.GOOGLE to ("google" to "com.google.android.gms.maps.GoogleMap")
    )

    private fun isAvailable(className: String) = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /**
     * The map to draw with: the page's own choice (map), else the app's (MapSDKInitializer), else
     * (AUTO) the first SDK the app holds. (null, why) when that SDK is not in the app.
     */
    fun resolveMapType(context: Context, map: String?): Pair<String?, String?> {
        val wanted = mapClasses.values.firstOrNull { it.first == map }
            ?: mapClasses[InitializerUtils.getUsingMap(context)]
            ?: return mapClasses.values.firstOrNull { isAvailable(it.second) }?.let { it.first to null }
                ?: (null to context.getString(R.string.fin_mop_plugins_msg_no_map_sdk, "any"))
        return if (isAvailable(wanted.second)) wanted.first to null
        else null to context.getString(R.string.fin_mop_plugins_msg_no_map_sdk, wanted.first)
    }

    /** Whether the map takes the app's coordinate type (Baidu) rather than GCJ-02. */
    fun useCustomCoordType(fragment: IMapFragment) = fragment.javaClass.simpleName == "BaiduMapFragment"

    /** The initial bearing from from to to, in degrees clockwise from north. */
    fun getBearing(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val y = sin(dLng) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    fun isBaiduMap(fragment: IMapFragment) = fragment is BaiduMapFragment

    /** AMap and Baidu turn markers (and Baidu its map) anticlockwise; the applet's rotate is clockwise. */
    fun toAngle(rotate: Float): Float = (360 - rotate % 360) % 360

    /** A marker drawn as a view: its custom callout always shows, and AMap shows one info window at a time. */
    fun hasCustomView(marker: Marker) = marker.customCallout?.display == "ALWAYS"

    fun getMarkerId(marker: Any): Long? = when (marker) {
        is AMapMarker -> marker.getModelMarker()?.id
        is BaiduMarker -> marker.getModelMarker()?.id
        else -> null
    }

    fun getPosition(marker: Any): LatLng = when (marker) {
        is AMapMarker -> LatLng(marker.position.latitude, marker.position.longitude)
        is BaiduMarker -> LatLng(marker.position.latitude, marker.position.longitude)
        else -> throw IllegalArgumentException("not a marker: $marker")
    }

    fun setPosition(marker: Any, position: LatLng) {
        if (marker is AMapMarker) marker.position = AMapLatLng(position.latitude, position.longitude)
        if (marker is BaiduMarker) marker.position = BaiduLatLng(position.latitude, position.longitude)
    }

    /** Clockwise degrees, as the applet gives them. */
    fun getRotation(marker: Any): Float = when (marker) {
        is AMapMarker -> toAngle(marker.rotateAngle)
        is BaiduMarker -> toAngle(marker.rotate)
        else -> 0f
    }

    fun setRotation(marker: Any, rotation: Float) {
        if (marker is AMapMarker) marker.rotateAngle = toAngle(rotation)
        if (marker is BaiduMarker) marker.rotate = toAngle(rotation)
    }

    @JvmStatic
    fun isAmapMapAvailable() = isAvailable("com.amap.api.maps.AMap")

    @JvmStatic
    fun isBaiduMapAvailable() = isAvailable("com.baidu.mapapi.map.BaiduMap")

    @JvmStatic
    fun isTencentMapAvailable() = isAvailable("com.tencent.tencentmap.mapsdk.maps.TencentMap")
}

fun AMapMarker.getModelMarker(): Marker? = `object` as? Marker

fun BaiduMarker.getModelMarker(): Marker? = extraInfo?.getParcelable("marker")

/** Into 0..360: -30 gives 330. */
fun Float.normalizeDegrees(): Float = (this % 360).let { if (it < 0) it + 360 else it }

/** "#RRGGBB" or "#RRGGBBAA" (the applet's order) as an Android colour; default when color is not one. */
fun parseColor(color: String?, default: Long): Int {
    val hex = color?.removePrefix("#")
    return when {
        hex == null || hex.any { Character.digit(it, 16) < 0 } -> default.toInt()
        hex.length == 6 -> Color.parseColor("#$hex")
        hex.length == 8 -> Color.parseColor("#${hex.substring(6)}${hex.substring(0, 6)}")
        else -> default.toInt()
    }
}
