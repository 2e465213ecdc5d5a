package com.syvonix.lib.applet.sdk.location.model

/** A fix as the applet gets it: its coordinate type (lower case), place, accuracies in metres and speed in m/s. */
data class Location(
    val type: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val altitude: Double,
    val speed: Float,
    val verticalAccuracyMeters: Double,
    val horizontalAccuracyMeters: Double
)
