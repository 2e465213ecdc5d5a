package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * The applet's model of one map marker, as the page gives it (and as a cluster item carries it).
 */
class Marker(
    val id: Long = 0,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val title: String? = null,
    val iconPath: String? = null,
    val rotate: Float = 0f,
    val alpha: Float? = null,
    val width: Float? = null,
    val height: Float? = null,
    val zIndex: Float? = null,
    val callout: Callout? = null,
    val customCallout: CustomCallout? = null,
    val anchor: Anchor? = null,
    val joinCluster: Boolean = false
) : Parcelable {
    /**
     * The model is parcelled as JSON, like MapParams. A Baidu marker's extra info holds it in this
     * form.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = jsonCreator<Marker>()
    }
}

/** The bubble above a marker; display "ALWAYS" keeps it shown, "BYCLICK" shows it on a tap. */
class Callout(
    val content: String? = null,
    val color: String? = null,
    val fontSize: Float = 12f,
    val bgColor: String? = null,
    val padding: Float = 0f,
    val display: String? = null,
    val anchorX: Float = 0f,
    val anchorY: Float = 0f
)

/** A bubble that the page draws itself (a cover view); the map leaves room for it. */
class CustomCallout(val display: String? = null, val anchorX: Float = 0f, val anchorY: Float = 0f)

/** Where the marker's point lies on its icon, in fractions of its width and height. */
class Anchor(val x: Float = 0.5f, val y: Float = 1f)

/** A Parcelable creator that reads what writeToParcel wrote: the object as JSON. */
inline fun <reified T> jsonCreator() = object : Parcelable.Creator<T> {
    /**
     * T must be a class Gson can build by reflection. Gson gives null when the stored string is
     * null.
     */
    override fun createFromParcel(source: Parcel): T = Gson().fromJson(source.readString(), T::class.java)

    /**
     * The array starts with every slot null, and the framework fills it.
     */
    override fun newArray(size: Int): Array<T?> = arrayOfNulls<T>(size)
}
