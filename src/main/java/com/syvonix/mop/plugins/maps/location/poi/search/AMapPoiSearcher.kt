/*
 * Runs nearby and keyword point-of-interest searches through the AMap search SDK. Each kind of
 * search keeps its own PoiSearch wrapper and a started flag, and starting a search while one is
 * still pending cancels the old listener and builds a fresh wrapper. Every request gets a new
 * listener that maps the SDK's PoiItems into PoiData and passes them to the callbacks held by
 * PoiSearcherBase. Failures reach the same callbacks as "amap:<code>" strings.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import android.util.Log
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvonix.mop.plugins.maps.location.Places.PoiData
import com.syvonix.mop.plugins.maps.map.model.LatLng

class AMapPoiSearcher(private val context: Context) : PoiSearcherBase() {

    /**
     * Built lazily and reused while idle; set to null after a pending search is cancelled or on
     * cancelAll, so the next call builds a new one.
     */
    private var nearbySearch: AMapPoiSearch? = null
    private var keywordSearch: AMapPoiSearch? = null
    /**
     * True from the moment a search is issued until its listener fires; a direct
     * cancelNearbySearch leaves it true, so the next search still rebuilds the wrapper.
     */
    private var nearbyStarted = false
    private var keywordStarted = false

    override fun cancelAll() {
        // The inherited default flags both current listeners through the cancel methods before the
        // wrappers are dropped here.
        super.cancelAll()
        nearbySearch = null
        keywordSearch = null
    }

    // region nearby poi

    override fun searchNearby(location: LatLng, page: Int) {
        // A nearby search is still pending, so it is cancelled and a new PoiSearch is built
        // instead of reusing the busy one.
        if (nearbyStarted) {
            cancelNearbySearch()
            nearbySearch = null
        }
        nearbyStarted = true
        if (nearbySearch == null) {
            try {
                // If the SDK constructor throws, the message is logged with the AMap label and
                // sent to the nearby callback, and no search is issued.
                nearbySearch = AMapPoiSearch(context)
            } catch (e: Throwable) {
                e.printStackTrace()
                val msg = "高德PoiSearch：${e.message}"
                Log.e("AMapPoiSearcher", msg)
                getNearbyCallback()?.onError(msg)
                return
            }
        }
        // A new listener per request gives each request its own cancelled flag, so flagging an old
        // listener never affects the new one.
        nearbySearch!!.setSearchListener(object : AMapSearchListener() {
            override fun onPoiSearched(result: PoiResult?, rcode: Int) {
                // The flag is cleared before the cancel check, so any delivered callback marks the
                // searcher idle.
                nearbyStarted = false
                if (isCancelled()) return
                if (rcode == AMapException.CODE_AMAP_SUCCESS) {
                    // The address joins province, city, district and snippet. A null result or POI
                    // list gives onResult(null, null), and the city argument is always null here.
                    getNearbyCallback()?.onResult(result?.pois?.map {
                        PoiData(
                            name = it.title,
                            address = it.provinceName + it.cityName + it.adName + it.snippet,
                            latitude = it.latLonPoint.latitude,
                            longitude = it.latLonPoint.longitude,
                            city = it.cityName
                        )
                    }, null)
                } else {
                    // A failing code N becomes the message "amap:N".
                    getNearbyCallback()?.onError("amap:$rcode")
                }
            }
        })
        // Empty keyword and empty city, filtered only by the two categories business/residential
        // and life services; the circular bound below supplies the area.
        val query = PoiSearch.Query("", "商务住宅|生活服务", "")
        query.pageSize = 20
        // The page is forwarded unchanged, 20 items per page.
        query.pageNum = page
        nearbySearch!!.setQuery(query)
        // Circle of 5000 metres centred on the requested point.
        nearbySearch!!.bound = PoiSearch.SearchBound(
            LatLonPoint(
                location.latitude,
                location.longitude
            ), 5000
        )
        // Returns at once; the result arrives later on the listener set above.
        nearbySearch!!.searchPOIAsyn()
    }

    override fun cancelNearbySearch() {
        nearbySearch?.cancelSearch()
    }

    // endregion

    // region keyword poi

    override fun searchKeyword(keyword: String, location: LatLng, page: Int) {
        // Same cancel-and-rebuild rule as the nearby search, but here a constructor failure is not
        // caught and reaches the caller.
        if (keywordStarted) {
            cancelKeywordSearch()
            keywordSearch = null
        }
        keywordStarted = true
        if (keywordSearch == null) {
            keywordSearch = AMapPoiSearch(context)
        }
        keywordSearch!!.setSearchListener(object : AMapSearchListener() {
            override fun onPoiSearched(result: PoiResult?, rcode: Int) {
                keywordStarted = false
                if (isCancelled()) return
                if (rcode == AMapException.CODE_AMAP_SUCCESS) {
                    getKeywordCallback()?.onResult(result?.pois?.map {
                        PoiData(
                            name = it.title,
                            address = it.provinceName + it.cityName + it.adName + it.snippet,
                            latitude = it.latLonPoint.latitude,
                            longitude = it.latLonPoint.longitude,
                            city = it.cityName
                        )
                    }, null)
                } else {
                    getKeywordCallback()?.onError("amap:$rcode")
                }
            }
        })
        // Keyword with an empty category. The location is attached to the query, but unlike the
        // nearby search no bound is set.
        val query = PoiSearch.Query(keyword, "")
        query.pageSize = 20
        query.pageNum = page
        query.location = LatLonPoint(location.latitude, location.longitude)
        keywordSearch!!.setQuery(query)
        keywordSearch!!.searchPOIAsyn()
    }

    /**
     * Flags the listener and detaches it from the SDK object; the wrapper itself is kept until the
     * next search or cancelAll.
     */
    override fun cancelKeywordSearch() {
        keywordSearch?.cancelSearch()
    }

    // endregion

    private abstract class AMapSearchListener : PoiSearch.OnPoiSearchListener {

        /**
         * One-way: once set it is never cleared, so a cancelled listener ignores every later
         * result.
         */
        private var cancelled = false

        /**
         * Single-item lookups are not used, so this callback does nothing.
         */
        override fun onPoiItemSearched(poi: PoiItem?, rcode: Int) {}

        fun cancel() {
            this.cancelled = true
        }

        fun isCancelled() = cancelled
    }

    /**
     * Builds the SDK search with no query; the query is set per request. The listener is kept so
     * that cancelSearch can flag it.
     */
    private class AMapPoiSearch(context: Context) : PoiSearch(context, null) {

        private var listener: AMapSearchListener? = null

        fun setSearchListener(listener: AMapSearchListener) {
            super.setOnPoiSearchListener(listener)
            this.listener = listener
        }

        fun cancelSearch() {
            listener?.cancel()
            // With no listener attached, the SDK has nowhere to deliver a late result.
            super.setOnPoiSearchListener(null)
        }
    }

    companion object
}
