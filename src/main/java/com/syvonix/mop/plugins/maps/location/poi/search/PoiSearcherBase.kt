/*
 * Stores the two result callbacks that implementations read when asynchronous results arrive.
 * cancelAll only defers to the interface default, which cancels both searches.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

abstract class PoiSearcherBase : PoiSearcher {

    private var nearbyCallback: SearchCallback? = null
    private var keywordCallback: SearchCallback? = null

    override fun setKeywordCallback(callback: SearchCallback) {
        this.keywordCallback = callback
    }

    override fun setNearbyCallback(callback: SearchCallback) {
        this.nearbyCallback = callback
    }

    override fun cancelAll() {
        super.cancelAll()
    }

    override fun getNearbyCallback() = nearbyCallback

    /**
     * Exposed on the base class only; the interface declares no keyword getter.
     */
    fun getKeywordCallback() = keywordCallback
}
