package com.syvonix.lib.applet.sdk.location

/** A point in degrees, latitude first. */
data class Coordinate(val latitude: Double, val longitude: Double)
