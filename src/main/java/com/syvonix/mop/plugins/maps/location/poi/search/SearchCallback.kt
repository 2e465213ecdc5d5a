/*
 * Receives a page of POIs with an optional city, or an error message.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.location.Places.PoiData

interface SearchCallback {

    fun onResult(pois: List<PoiData>?, locationCity: String?)

    fun onError(msg: String)
}
