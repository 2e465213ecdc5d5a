/*
 * Lets the user pick a place for a choosePoi call. It first locates the user, then lists places
 * around them (or matching typed text) a page at a time through the searcher chosen by the "sdk"
 * extra, and answers with a PoiResult. No search runs until the location arrives, because center
 * stays null until then. performSearch resets the list, search asks for one page, loadMore asks
 * for the next page on scroll, and ResultCallback appends each page to places and to the adapter
 * together, so a row's position is also its index in places. onDestroy stops the location client
 * and cancels the searches.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.LocationUtils
import com.syvonix.mop.plugins.maps.location.Places.PoiData
import com.syvonix.mop.plugins.maps.location.model.PoiResult
import com.syvonix.mop.plugins.maps.location.poi.search.AMapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.SearchCallback
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.util.InitializerUtils
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.recycler.PagedSearch
import com.syvonix.mop.plugins.maps.recycler.LoadMoreListener
import com.syvonix.mop.plugins.maps.recycler.item.SearchItem
import com.syvonix.mop.plugins.maps.ui.BaseActivity
import com.syvonix.mop.plugins.maps.widget.SearchEditText

/**
 * The POI chooser of choosePoi: the places near the user (or named by a keyword), a page at a
 * time. A tapped place answers type 2, the city row type 1, the no-place row type 0; back cancels.
 */
class ChoosePoiActivity : BaseActivity() {

    companion object {
        /**
         * A page with at least this many rows is taken to have more behind it. For example, 20
         * rows give LoadState(1, true) and the next page can load; 13 rows give LoadState(0,
         * false).
         */
        private const val PAGE_SIZE = 20

        /**
         * onCreate reads "sdk": "baidu" picks the Baidu searcher and coordinates, and any other
         * value picks AMap.
         */
        fun createIntent(context: Context, sdk: String, appId: String): Intent =
            Intent(context, ChoosePoiActivity::class.java)
                .putExtra("appId", appId)
                .putExtra("sdk", sdk)

        /**
         * Reads the PoiResult that answer() stores under "poi_result"; null when no Intent comes
         * back, as when back cancels.
         */
        fun parseResult(data: Intent?): PoiResult? = data?.getParcelableExtra("poi_result")
    }

    private val adapter = Adapter()
    private lateinit var poiSearcher: PoiSearcher
    private var locationClient: ILocationClient? = null
    /**
     * Holds the search whose pages are loading: loadMore raises its page, and ResultCallback reads
     * its keywords. Its first value has no center, so search() returns at once for it.
     */
    private var lastSearch = PagedSearch("", null)

    /** The places of the list's rows, in the adapter's order; they keep the city a row lacks. */
    private val places = ArrayList<PoiData>()

    /** The user's place, once located; every search is around it. */
    private var center: LatLng? = null

    /**
     * Set once, from the first nearby page that names a city; the city row shows it and a type-1
     * answer carries it.
     */
    private var city: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarStyle()
        setContentView(R.layout.fin_mop_plugins_activity_choose_poi)

        val sdk = intent.getStringExtra("sdk")
        // The two callbacks are separate objects but both append to the same list, so the current
        // search's results land in one place.
        poiSearcher = (if (sdk == "baidu") BaiduPoiSearcher() else AMapPoiSearcher(this)).also {
            it.setNearbyCallback(ResultCallback())
            it.setKeywordCallback(ResultCallback())
        }
        val searchRv = findViewById<RecyclerView>(R.id.searchRv)
        searchRv.layoutManager = LinearLayoutManager(this)
        searchRv.adapter = adapter
        searchRv.addOnScrollListener(object : LoadMoreListener() {
            override fun onLoadMore() = loadMore()
        })
        // it is the row position, which indexes places because rows and places are appended in the
        // same order.
        adapter.onItemClick = { answer(places[it].let { poi -> PoiResult(2, poi.city, poi.name, poi.address, poi.latitude, poi.longitude) }) }
        findViewById<View>(R.id.backBtn).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.noPlaceTv).setOnClickListener { answer(PoiResult(0, null, null, null, 0.0, 0.0)) }
        // city can still be null here when no nearby page has named one yet.
        findViewById<View>(R.id.cityTv).setOnClickListener { answer(PoiResult(1, city, null, null, 0.0, 0.0)) }
        findViewById<SearchEditText>(R.id.searchEdt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Empty text goes back to the nearby list.
            override fun afterTextChanged(s: Editable?) {
                // Before the location arrives center is null and typing starts nothing;
                // onLocationResult later searches whatever text is there by then.
                center?.let { performSearch(s?.toString().orEmpty(), it) }
            }
        })

        // The searchers take Baidu's configured coordinates for Baidu, GCJ-02 otherwise.
        val coordType = if (sdk == "baidu") CoordType.valueOf(InitializerUtils.getCoordType(this)) else CoordType.GCJ02
        // The list shows a loading state while the user is being located.
        adapter.setState(PagedSearch.LoadState(1, false))
        locationClient = LocationUtils.createLocationClient(this, true, false, false, coordType, object : LocationCallback {
            override fun onStartLocation() {}

            override fun onLocationResult(location: Location) {
                val latLng = LatLng(location.latitude, location.longitude)
                center = latLng
                // Uses the text typed so far, so a keyword entered while locating is searched at
                // once.
                performSearch(findViewById<TextView>(R.id.searchEdt).text.toString(), latLng)
            }

            override fun onFailure(msg: String) {
                adapter.showEmpty()
            }
        })
        // When no client could be made, nothing will call back, so the list shows empty straight
        // away.
        locationClient?.startLocation() ?: adapter.showEmpty()
    }

    override fun onDestroy() {
        super.onDestroy()
        locationClient?.destroy()
        poiSearcher.cancelAll()
    }

    private fun answer(result: PoiResult) {
        setResult(Activity.RESULT_OK, Intent().putExtra("poi_result", result))
        finish()
    }

    /** Starts a search (nearby when keyword is empty) from its first page; a search still running is dropped. */
    private fun performSearch(keyword: String, center: LatLng) {
        poiSearcher.cancelAll()
        lastSearch = PagedSearch(keyword, center)
        // Both lists are cleared together so the row positions in the adapter stay in step with
        // places.
        places.clear()
        adapter.clearItems()
        adapter.setState(PagedSearch.LoadState(1, true))
        search(lastSearch)
    }

    private fun search(search: PagedSearch) {
        // Returns without searching while no location is known.
        val center = search.center ?: return
        if (search.getKeywords().isEmpty()) {
            poiSearcher.searchNearby(center, search.page)
        } else {
            poiSearcher.searchKeyword(search.getKeywords(), center, search.page)
        }
    }

    private fun loadMore() {
        // Does nothing while there is no state or the state has no more pages.
        if (adapter.state?.hasMore() != true) return
        // The page is raised before the call, so search asks for the page after the last one
        // loaded.
        lastSearch.page++
        search(lastSearch)
    }

    private inner class ResultCallback : SearchCallback {
        override fun onResult(pois: List<PoiData>?, locationCity: String?) {
            val keywords = lastSearch.getKeywords()
            // Baidu names the user's city; AMap's nearby places each name theirs.
            if (keywords.isEmpty() && city == null) {
                // Takes the searcher's city first, then the first place's city; if neither gives
                // one, city stays null and the next nearby page tries again.
                city = locationCity ?: pois?.firstOrNull()?.city
                findViewById<TextView>(R.id.cityTv).apply {
                    text = city
                    visibility = if (city == null) View.GONE else View.VISIBLE
                }
            }
            val found = pois.orEmpty()
            places.addAll(found)
            // Each row carries the keywords of the search that produced it.
            val rows = found.map { SearchItem(PoiInfo(it.latitude, it.longitude, null, it.name, it.address), keywords) }
            val state = when {
                // An empty page on an empty list picks state 2 for a nearby search or 3 for a
                // keyword search. A full page picks (1, true) so more can load, and a short page
                // picks (0, false).
                rows.isEmpty() && adapter.hasNoItems() -> PagedSearch.LoadState(if (keywords.isEmpty()) 2 else 3, false)
                rows.size >= PAGE_SIZE -> PagedSearch.LoadState(1, true)
                else -> PagedSearch.LoadState(0, false)
            }
            adapter.addItems(rows, state)
        }

        override fun onError(msg: String) {
            // Rows already shown stay; only the state changes, to the same one an empty nearby
            // page gets.
            adapter.setState(PagedSearch.LoadState(2, false))
        }
    }
}
