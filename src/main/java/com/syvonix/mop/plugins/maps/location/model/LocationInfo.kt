// Placeholder: only the members LocationPlugin reads, until the location screen's issue gives the type.
package com.syvonix.mop.plugins.maps.location.model

import android.os.Parcelable

interface LocationInfo : Parcelable {
    fun name(): String?
    fun address(): String?
    fun latitude(): Double
    fun longitude(): Double
}
