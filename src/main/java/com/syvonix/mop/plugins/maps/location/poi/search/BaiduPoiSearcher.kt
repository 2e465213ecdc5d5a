/*
 * Runs point-of-interest searches through the Baidu map SDK. A nearby search is a reverse geocode
 * whose POI list is returned along with the city of the queried point, while a keyword search is a
 * Baidu nearby POI search with no practical radius limit. Each kind of search holds one wrapper
 * and a started flag. Cancelling flags the wrapper's listener, destroys the SDK object and drops
 * the wrapper, so the next request builds a new one. Both paths rebuild the address the same way
 * and report failures as "baidu:<error>".
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiNearbySearchOption
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.syvonix.mop.plugins.maps.location.Places.PoiData
import com.syvonix.mop.plugins.maps.map.model.LatLng

class BaiduPoiSearcher : PoiSearcherBase() {

    /**
     * Null after any cancel; recreated lazily by the next nearby search.
     */
    private var geoCoder: BaiduGeoCoder? = null
    private var poiSearch: BaiduPoiSearch? = null
    /**
     * Set when a reverse geocode is issued and cleared when its listener fires; while it is true,
     * a new request destroys the current GeoCoder first.
     */
    private var geoCoderStarted = false
    private var poiStarted = false

    override fun cancelAll() {
        // The inherited default already destroys both SDK objects and sets both wrappers to null
        // through the cancel methods; these assignments leave that state as it is.
        super.cancelAll()
        geoCoder = null
        poiSearch = null
    }

    // region nearby poi

    override fun searchNearby(location: LatLng, page: Int) {
        // A reverse-geocode is still pending, so it is destroyed and a new GeoCoder is built
        // instead of reusing the busy one.
        if (geoCoderStarted) {
            // Cancelling also sets geoCoder to null, so the null check below always builds a fresh
            // GeoCoder after a pending request.
            cancelNearbySearch()
        }
        geoCoderStarted = true
        if (geoCoder == null) {
            geoCoder = BaiduGeoCoder()
        }
        geoCoder!!.setListener(object : BaiduGeoCoderListener() {
            override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                geoCoderStarted = false
                if (isCancelled()) return
                // Both NO_ERROR and RESULT_NOT_FOUND count as success, so a not-found result with
                // a null POI list yields onResult(null, city). Matching either constant also
                // proves result is non-null.
                if (result?.error == SearchResult.ERRORNO.NO_ERROR ||
                    result?.error == SearchResult.ERRORNO.RESULT_NOT_FOUND
                ) {
                    getNearbyCallback()?.onResult(result.poiList?.map {
                        // The address is province, city and area followed by the SDK address with
                        // those prefixes removed, tried in order and each applied to the previous
                        // output. Example: province 广东省, city 深圳市, area 南山区, address 深圳市南山区科技路1号;
                        // only the "city+area" step matches, giving 广东省深圳市南山区科技路1号. A null part
                        // becomes empty, and removing an empty prefix changes nothing.
                        val address = (it.province.orEmpty() + it.city.orEmpty()
                                + it.area.orEmpty() + it.address
                            .removePrefix(
                                it.province.orEmpty()
                                        + it.city.orEmpty() + it.area.orEmpty()
                            )
                            .removePrefix(it.province.orEmpty() + it.city.orEmpty())
                            .removePrefix(it.province.orEmpty() + it.area.orEmpty())
                            .removePrefix(it.province.orEmpty())
                            .removePrefix(it.city.orEmpty() + it.area.orEmpty())
                            .removePrefix(it.city.orEmpty())
                            .removePrefix(it.area.orEmpty()))
                        // The POI's own city, which may be null.
                        PoiData(
                            name = it.name,
                            address = address,
                            latitude = it.location.latitude,
                            longitude = it.location.longitude,
                            city = it.city
                        )
                    }, result.addressDetail.city)
                } else {
                    // The message is "baidu:" plus the error constant's name, or "baidu:null" when
                    // the SDK delivered no result.
                    getNearbyCallback()?.onError("baidu:${result?.error?.toString()}")
                }
            }
        })
        // The caller's page is one-based and the SDK's is zero-based here, so page 1 becomes
        // pageNum 0. Each page holds 20 items within 5000 metres of the location.
        val option = ReverseGeoCodeOption()
            .pageSize(20)
            .pageNum(page - 1)
            .location(com.baidu.mapapi.model.LatLng(location.latitude, location.longitude))
            .radius(5000)
            .extensionsRoad(true)
            .newVersion(1)
        geoCoder!!.reverseGeoCode(option)
    }

    override fun cancelNearbySearch() {
        // Flags the listener first so a late result is ignored, then destroys the SDK object; the
        // next search builds a new one.
        geoCoder?.destroy()
        geoCoder = null
    }

    // endregion

    // region keyword poi

    override fun searchKeyword(keyword: String, location: LatLng, page: Int) {
        if (poiStarted) {
            // Destroys the pending PoiSearch and sets the wrapper to null, so the null check below
            // creates a new one.
            cancelKeywordSearch()
        }
        poiStarted = true
        if (poiSearch == null) {
            poiSearch = BaiduPoiSearch()
        }
        poiSearch!!.setListener(object : BaiduPoiListener() {
            override fun onGetPoiResult(result: PoiResult?) {
                poiStarted = false
                if (isCancelled()) return
                if (result?.error == SearchResult.ERRORNO.NO_ERROR ||
                    result?.error == SearchResult.ERRORNO.RESULT_NOT_FOUND
                ) {
                    // Same address rebuild as the nearby path, but locationCity is always null for
                    // keyword results.
                    getKeywordCallback()?.onResult(result.allPoi?.map {
                        val address = (it.province.orEmpty() + it.city.orEmpty()
                                + it.area.orEmpty() + it.address
                            .removePrefix(
                                it.province.orEmpty()
                                        + it.city.orEmpty() + it.area.orEmpty()
                            )
                            .removePrefix(it.province.orEmpty() + it.city.orEmpty())
                            .removePrefix(it.province.orEmpty() + it.area.orEmpty())
                            .removePrefix(it.province.orEmpty())
                            .removePrefix(it.city.orEmpty() + it.area.orEmpty())
                            .removePrefix(it.city.orEmpty())
                            .removePrefix(it.area.orEmpty()))
                        PoiData(
                            name = it.name,
                            address = address,
                            latitude = it.location.latitude,
                            longitude = it.location.longitude,
                            city = it.city
                        )
                    }, null)
                } else {
                    getKeywordCallback()?.onError("baidu:${result?.error?.toString()}")
                }
            }
        })
        // Int.MAX_VALUE removes any practical distance limit, so the location only centres the
        // search. The page is shifted to zero-based, 20 items per page.
        val option = PoiNearbySearchOption()
            .pageCapacity(20)
            .pageNum(page - 1)
            .location(com.baidu.mapapi.model.LatLng(location.latitude, location.longitude))
            .radius(Int.MAX_VALUE)
            .keyword(keyword)
        poiSearch!!.searchNearby(option)
    }

    override fun cancelKeywordSearch() {
        // Flags the listener, destroys the SDK searcher and drops the wrapper; any later result is
        // ignored.
        poiSearch?.destroy()
        poiSearch = null
    }

    // endregion

    private abstract class BaiduGeoCoderListener : OnGetGeoCoderResultListener {

        /**
         * One-way flag set by destroy; checked first in every result callback.
         */
        private var cancelled = false

        /**
         * Forward geocoding is never requested, so this callback does nothing.
         */
        override fun onGetGeoCodeResult(details: GeoCodeResult?) {}

        fun cancel() {
            this.cancelled = true
        }

        fun isCancelled() = cancelled
    }

    /**
     * Keeps a cancel flag for keyword listeners; only onGetPoiResult is handled by subclasses.
     */
    private abstract class BaiduPoiListener : OnGetPoiSearchResultListener {

        private var cancelled = false

        /**
         * Detail and indoor results are never requested, so these callbacks do nothing.
         */
        override fun onGetPoiDetailResult(result: PoiDetailResult?) {}

        override fun onGetPoiDetailResult(result: PoiDetailSearchResult?) {}

        override fun onGetPoiIndoorResult(result: PoiIndoorResult?) {}

        fun cancel() {
            this.cancelled = true
        }

        fun isCancelled() = cancelled
    }

    /**
     * Creates its SDK PoiSearch when constructed; once destroyed it cannot be reused, and the
     * searcher replaces it.
     */
    private class BaiduPoiSearch {

        private val searcher = PoiSearch.newInstance()
        private var listener: BaiduPoiListener? = null

        fun setListener(listener: BaiduPoiListener) {
            searcher.setOnGetPoiSearchResultListener(listener)
            this.listener = listener
        }

        fun searchNearby(nearbySearchOption: PoiNearbySearchOption) {
            searcher.searchNearby(nearbySearchOption)
        }

        /**
         * The listener is flagged before the SDK object is destroyed, so a result delivered during
         * teardown is dropped.
         */
        fun destroy() {
            listener?.cancel()
            searcher.destroy()
        }
    }

    /**
     * Creates its SDK GeoCoder when constructed and keeps the current listener so that destroy can
     * flag it.
     */
    private class BaiduGeoCoder {

        private val geoCoder = GeoCoder.newInstance()
        private var listener: BaiduGeoCoderListener? = null

        fun setListener(listener: BaiduGeoCoderListener) {
            geoCoder.setOnGetGeoCodeResultListener(listener)
            this.listener = listener
        }

        fun reverseGeoCode(reverseGeoCodeOption: ReverseGeoCodeOption) {
            geoCoder.reverseGeoCode(reverseGeoCodeOption)
        }

        fun destroy() {
            listener?.cancel()
            // After this call the wrapper is dead, and the searcher sets its reference to null.
            geoCoder.destroy()
        }
    }
}
