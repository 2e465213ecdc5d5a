/*
 * Immutable latitude and longitude pair that, as a data class, compares and hashes by value.
 */
package com.syvonix.mop.plugins.maps.location

data class Coordinate(
    val latitude: Double,
    val longitude: Double
)
