package com.syvonix.mop.plugins.maps.map.model

/** A line on the map; widths are in dp, colours "#RRGGBB" or "#RRGGBBAA". */
class Polyline(
    val points: List<LatLng>? = null,
    val width: Float? = null,
    val color: String? = null,
    val colorList: List<String>? = null,
    val dottedLine: Boolean = false,
    val arrowLine: Boolean = false,
    val arrowIconPath: String? = null,
    val level: String? = null,
    val zIndex: Float? = null
)

/**
 * An area bounded by points, with a stroke and a fill colour.
 */
class Polygon(
    val points: List<LatLng>? = null,
    val strokeWidth: Float? = null,
    val strokeColor: String? = null,
    val fillColor: String? = null,
    val level: String? = null,
    val zIndex: Float? = null
)

/** A circle of radius metres around its centre. */
class Circle(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radius: Double = 0.0,
    val strokeWidth: Float? = null,
    val color: String? = null,
    val fillColor: String? = null,
    val level: String? = null,
    val zIndex: Float? = null
)
