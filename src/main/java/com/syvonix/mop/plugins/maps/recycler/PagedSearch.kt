package com.syvonix.mop.plugins.maps.recycler

import com.syvonix.mop.plugins.maps.map.model.LatLng

/** A search that the list shows a page at a time: its keywords (empty: nearby), its centre and its page. */
class PagedSearch(private val keywords: String, val center: LatLng?) {
    /**
     * Pages are numbered from 1.
     */
    var page = 1

    fun getKeywords() = keywords

    /** The footer's state: type 1 loading (more to come), 2 empty, 3 not found, other: nothing more. */
    class LoadState(val type: Int, private val more: Boolean) {
        fun hasMore() = more
    }
}
