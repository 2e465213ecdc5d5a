/*
 * Turns a layer name or an explicit index into a z-index on AMap polyline, polygon and circle
 * options, and returns the same options for chaining; all three functions follow one rule.
 */
package com.syvonix.mop.plugins.maps.map.fragment.overlay.ext

import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions

fun PolylineOptions.applyZIndex(index: Float?, level: String?): PolylineOptions {
    // abovebuildings and aboveroads give 0 and abovelabels gives 1, matched case-sensitively. Any
    // other level uses index, and a null index gives 1. Level abovelabels with index 5 gives 1,
    // and no level with index 5 gives 5.
    val finalIndex = when (level) {
        "abovebuildings", "aboveroads" -> 0f
        "abovelabels" -> 1f
        else -> index
    } ?: 1f

    return zIndex(finalIndex)
}

fun PolygonOptions.applyZIndex(index: Float?, level: String?): PolygonOptions {
    val finalIndex = when (level) {
        "abovebuildings", "aboveroads" -> 0f
        "abovelabels" -> 1f
        else -> index
    } ?: 1f

    return zIndex(finalIndex)
}

fun CircleOptions.applyZIndex(index: Float?, level: String?): CircleOptions {
    val finalIndex = when (level) {
        "abovebuildings", "aboveroads" -> 0f
        "abovelabels" -> 1f
        else -> index
    } ?: 1f

    return zIndex(finalIndex)
}
