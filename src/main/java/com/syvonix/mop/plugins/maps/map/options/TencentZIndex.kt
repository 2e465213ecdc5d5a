/*
 * Gives Tencent polyline, polygon and circle options one shared mapping from a level string and an
 * optional zIndex. "aboveroads" becomes 0, "abovebuildings" becomes 1, anything else becomes 2,
 * and a null zIndex becomes 0. Each extension returns its receiver, so it can be chained with
 * other option calls.
 */
package com.syvonix.mop.plugins.maps.map.options

import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions

internal inline fun PolylineOptions.applyLevelAndZIndex(zIndex: Int?, zIndexLevel: String?): PolylineOptions {
    // Matching is exact and case-sensitive, so null, misspelled or "AboveRoads" values all fall
    // into level 2.
    level(
            when (zIndexLevel) {
                "aboveroads" -> 0
                "abovebuildings" -> 1
                else -> 2
            }
    )
    zIndex(zIndex ?: 0)
    return this
}

internal inline fun PolygonOptions.applyLevelAndZIndex(zIndex: Int?, zIndexLevel: String?): PolygonOptions {
    level(
            when (zIndexLevel) {
                "aboveroads" -> 0
                "abovebuildings" -> 1
                else -> 2
            }
    )
    zIndex(zIndex ?: 0)
    return this
}

internal inline fun CircleOptions.applyLevelAndZIndex(zIndex: Int?, zIndexLevel: String?): CircleOptions {
    level(
            when (zIndexLevel) {
                "aboveroads" -> 0
                "abovebuildings" -> 1
                else -> 2
            }
    )
    zIndex(zIndex ?: 0)
    return this
}
