/*
 * Defines a point-of-interest searcher: register nearby and keyword callbacks, start paged
 * searches, then cancel them; results arrive asynchronously.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.map.model.LatLng

interface PoiSearcher {

    fun setNearbyCallback(callback: SearchCallback)

    fun getNearbyCallback(): SearchCallback?

    fun searchNearby(location: LatLng, page: Int)

    fun cancelNearbySearch()

    fun setKeywordCallback(callback: SearchCallback)

    fun searchKeyword(keyword: String, location: LatLng, page: Int)

    fun cancelKeywordSearch()

    /**
     * Default order: cancel the nearby search, then the keyword search.
     */
    fun cancelAll() {
        cancelNearbySearch()
        cancelKeywordSearch()
    }

    companion object
}
