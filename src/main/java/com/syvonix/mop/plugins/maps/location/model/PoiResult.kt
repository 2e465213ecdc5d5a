package com.syvonix.mop.plugins.maps.location.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The POI chooser's answer: type 2 a place (with its city), 1 the city alone, any other no place.
 * Only a type-2 answer has a name, an address and coordinates.
 */
class PoiResult(
    val type: Int,
    val city: String?,
    val name: String?,
    val address: String?,
    val latitude: Double,
    val longitude: Double
) : Parcelable {
    fun type() = type
    fun city() = city
    fun name() = name
    fun address() = address
    fun latitude() = latitude
    fun longitude() = longitude

    /**
     * Written in constructor order; createFromParcel reads the fields back in this same order, so
     * changing one side alone shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(city)
        dest.writeString(name)
        dest.writeString(address)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    /**
     * The parcel carries no file descriptors, so there are no content flags.
     */
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PoiResult> {
        override fun createFromParcel(source: Parcel) = PoiResult(
            source.readInt(), source.readString(), source.readString(), source.readString(),
            source.readDouble(), source.readDouble()
        )

        override fun newArray(size: Int) = arrayOfNulls<PoiResult>(size)
    }
}
