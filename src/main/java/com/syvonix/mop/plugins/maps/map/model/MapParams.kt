/*
 * Carries a page's map description between processes: the whole object, with its nested settings,
 * overlays and markers, goes into a Parcel as one Gson JSON string. It comes back through a
 * creator that parses that string. Because of this, a field added to these classes travels without
 * any Parcel code of its own.
 */
package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The page's `<map>`: its camera, settings, overlays and place on the page (insertNativeMap,
 * updateNativeMap). A value in [setting] wins over the same value at the top level.
 */
class MapParams(
    val mapId: String = "",
    val map: String? = null,
    val setting: Setting? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    var scale: Float? = null,
    val rotate: Float? = null,
    val skew: Float? = null,
    val minScale: Float? = null,
    val maxScale: Float? = null,
    val enableOverlooking: Boolean? = null,
    val enableZoom: Boolean? = null,
    val enableScroll: Boolean? = null,
    val enableRotate: Boolean? = null,
    val enableTraffic: Boolean? = null,
    val enableSatellite: Boolean? = null,
    val enablePoi: Boolean? = null,
    val enableBuilding: Boolean? = null,
    val enable3D: Boolean? = null,
    val showCompass: Boolean? = null,
    val showScale: Boolean? = null,
    val showLocation: Boolean? = null,
    val circles: List<Circle?>? = null,
    val polygons: List<Polygon?>? = null,
    val polyline: List<Polyline?>? = null,
    val includePoints: List<LatLng>? = null,
    var markers: List<Marker?>? = null,
    val style: Style? = null,
    val hide: Boolean? = null
) : Parcelable {
    /**
     * One string is the whole Parcel content, and the CREATOR below reads exactly one string back,
     * so the two sides must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = jsonCreator<MapParams>()
    }
}

/**
 * Holds the same names as the matching top-level fields of MapParams, read from the nested setting
 * object.
 */
class Setting(
    val rotate: Float? = null,
    val skew: Float? = null,
    val enableOverlooking: Boolean? = null,
    val enableZoom: Boolean? = null,
    val enableScroll: Boolean? = null,
    val enableRotate: Boolean? = null,
    val enableTraffic: Boolean? = null,
    val enableSatellite: Boolean? = null,
    val showCompass: Boolean? = null,
    val showScale: Boolean? = null,
    val showLocation: Boolean? = null
)

/** The map's place on the page, in dp. */
class Style(val width: Float = 0f, val height: Float = 0f, val left: Float = 0f, val top: Float = 0f)
