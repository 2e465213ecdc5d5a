package com.syvonix.lib.applet.sdk.map.model

/**
 * The page's custom callout of a marker: a cover view of this size (dp), which the native map leaves
 * room for above the marker.
 */
class CustomCalloutCoverParams(val markerId: Long = 0, val width: Float = 0f, val height: Float = 0f)

/** The custom callouts of the markers of map mapId, as updateNativeMapMarkers gives them. */
class MapMarkersCustomCallout(val mapId: String = "", val customCallout: List<CustomCalloutCoverParams>? = null)
