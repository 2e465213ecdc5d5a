// Placeholder: only the members LocationPlugin reads, until the POI chooser's issue gives the type.
package com.syvonix.mop.plugins.maps.location.model

interface PoiResult {
    fun type(): Int
    fun city(): String?
    fun name(): String?
    fun address(): String?
    fun latitude(): Double
    fun longitude(): Double
}
