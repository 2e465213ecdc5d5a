package com.syvonix.mop.plugins.maps.location

import android.os.Parcel
import android.os.Parcelable

/**
 * The places of the location screens: [PoiInfo] is the place shown or chosen (the screen's
 * "location_info"), [PoiData] a place that a POI search found.
 */
object Places {

    /** zoom is the map scale the place is shown at; null for a place picked from a list. */
    class PoiInfo(
        val latitude: Double,
        val longitude: Double,
        val zoom: Float?,
        val name: String?,
        val address: String?
    ) : Parcelable {
        fun name() = name
        fun address() = address
        fun latitude() = latitude
        fun longitude() = longitude

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeDouble(latitude)
            dest.writeDouble(longitude)
            // writeValue lets a null zoom through; createFromParcel must read the fields in
            // exactly this order.
            dest.writeValue(zoom)
            dest.writeString(name)
            dest.writeString(address)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<PoiInfo> {
            /**
             * The zoom was written with writeValue, so it reads back as a Float or null.
             */
            override fun createFromParcel(source: Parcel) = PoiInfo(
                source.readDouble(), source.readDouble(), source.readValue(null) as Float?,
                source.readString(), source.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<PoiInfo>(size)
        }
    }

    class PoiData(val name: String?, val address: String, val latitude: Double, val longitude: Double, val city: String?)
}
