/*
 * Runs a place-picking screen where a map and a bottom-sheet list of places work together. It does
 * this as a controller that AbsController drives through onCreate and then onMapFragmentBound. A
 * chosen point (start extras, first location fix, map tap) becomes currentLatLng and starts a
 * paged nearby search; typed text starts keyword searches around the same point. Each search goes
 * through poiSearcher, and the rows come back via ResultCallback into the shared adapter, whose
 * selector holds the chosen row. lastSearch, pendingLoaded and currentLatLng are the state these
 * paths share. The complete button returns the selected row's PoiInfo as the activity result and
 * finishes the screen.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.recycler.Adapter.LocationItemMapperContract
import com.syvonix.mop.plugins.maps.recycler.ItemDelegate
import com.syvonix.mop.plugins.maps.recycler.PagedSearch
import com.syvonix.mop.plugins.maps.recycler.LoadMoreListener
import com.syvonix.mop.plugins.maps.recycler.item.SearchItem
import com.syvonix.mop.plugins.maps.util.view.KeyboardUtils
import com.syvonix.mop.plugins.maps.util.view.KeyboardUtils.hideKeyboard
import com.syvonix.mop.plugins.maps.location.Places.PoiData
import com.syvonix.mop.plugins.maps.location.poi.PoiInfo
import com.syvonix.mop.plugins.maps.location.poi.search.AMapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.SearchCallback
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.AbsController
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.widget.SearchEditText

class ChooseLocationController(appId: String, sdk: String) : AbsController(appId, sdk) {

    /**
     * Holds the rows, their load state and the selection; ConfirmSelectedLocationHandler and
     * CompleteButtonUpdate reach this same instance through the RecyclerView.
     */
    private val adapter = Adapter()
    private var poiSearcher: PoiSearcher? = null
    /**
     * Keyword, center and page of the newest search; performSearch replaces it, loadMore bumps its
     * page, and ResultCallback reads its keyword when results arrive. The initial center is null,
     * so search() ignores it until a real search is made.
     */
    private var lastSearch = PagedSearch("", null)
    /**
     * One-shot action run after the next result is added, then cleared; performSearch overwrites
     * it.
     */
    private var pendingLoaded: (() -> Unit)? = null

    /** The place the list is around: the start place, the user's, or the one picked on the map. */
    private var currentLatLng: LatLng? = null

    override fun getLayoutId() = R.layout.fin_mop_plugins_activity_location

    /** Back first collapses an expanded sheet; only a collapsed one lets the screen close. */
    override fun handleBackPressed(): Boolean = withActivity {
        // When withActivity yields null, the elvis makes the result false, so the screen is
        // allowed to close.
        val expanded = sheetBehavior().state == BottomSheetBehavior.STATE_EXPANDED
        if (expanded) sheetBehavior().state = BottomSheetBehavior.STATE_COLLAPSED
        expanded
    } ?: false

    override fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // Only the exact value "baidu" picks the Baidu searcher; any other sdk value picks AMap.
        // Each result callback interprets results against lastSearch as it is when they arrive.
        poiSearcher = (if (sdk == "baidu") BaiduPoiSearcher() else AMapPoiSearcher(activity)).also {
            it.setNearbyCallback(ResultCallback())
            it.setKeywordCallback(ResultCallback())
        }
        val searchRv = activity.findViewById<RecyclerView>(R.id.searchRv)
        searchRv.layoutManager = LinearLayoutManager(activity)
        searchRv.adapter = adapter
        searchRv.addItemDecoration(DividerDecoration(searchRv))
        // Two scroll listeners: this one hides the keyboard on scroll, the next one asks for the
        // next page.
        searchRv.addOnScrollListener(ScrollListener())
        searchRv.addOnScrollListener(object : LoadMoreListener() {
            override fun onLoadMore() = loadMore()
        })
        adapter.onItemClick = { selectAt(it) }
        // The handler itself takes the selected row from the adapter, so nothing is passed from
        // here.
        activity.findViewById<View>(R.id.completeBtn).setOnClickListener { ConfirmSelectedLocationHandler(activity) }
        activity.findViewById<View>(R.id.collapseBtn).setOnClickListener {
            sheetBehavior().state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // Sets the button's first enabled state from whatever the selector holds now.
        CompleteButtonUpdate(activity)
    }

    override fun onMapFragmentBound(mapFragment: LocationMapView<*>) {
        super.onMapFragmentBound(mapFragment)
        withActivity {
            // Set here rather than in onCreate because the callback moves the map view and its
            // logo.
            sheetBehavior().setBottomSheetCallback(SheetCallback(mapFragment))
            SearchViewSetup(KeywordSearchHandler(mapFragment))(this)
        }
        // A tap re-centres the whole list on the tapped point.
        mapFragment.setOnMapClick { lat, lng -> onLocationSelected(LatLng(lat, lng)) }
        // Finds the row whose coordinates equal the marker's and selects that row.
        mapFragment.setOnMarkerClick { latLng, _ -> selectAt(adapter.selector().select(LocationMatcher(latLng))) }
        // Touching the map hides the keyboard.
        mapFragment.setOnMapTouched { withActivity(HideKeyboardHandler) }
        // The list starts around the given place, else around the user's first fix.
        if (withActivity(HasLocationExtrasHandler) == true) {
            withActivity {
                // The 0.0 defaults are never used, since both extras were checked first.
                onLocationSelected(LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0)))
            }
        } else {
            // Only the first fix counts: once currentLatLng is set, by this fix or an earlier map
            // tap, later fixes are ignored.
            mapFragment.setOnMyLocationChanged { lat, lng -> if (currentLatLng == null) onLocationSelected(LatLng(lat, lng)) }
        }
    }

    /** A place picked (map tap, my location, start): the marker and map go there and its nearby list loads. */
    override fun onLocationSelected(latLng: LatLng) {
        // Stored first so clearSearch and KeywordSearchHandler later search around this point.
        currentLatLng = latLng
        withFragment {
            it.clearSelectedMarkers()
            it.selectMarker(latLng.latitude, latLng.longitude)
            it.moveCamera(latLng.latitude, latLng.longitude, null)
        }
        // Empty keyword means a nearby search; once its first page is in, row 0 is selected,
        // moving the marker onto that place.
        performSearch("", latLng) { selectAt(0) }
    }

    override fun onDestroy() {
        // Stops outstanding searches before the base teardown runs.
        poiSearcher?.cancelAll()
        super.onDestroy()
    }

    private fun selectAt(position: Int) {
        // Rows that are not SearchItem, such as state rows, cannot be selected.
        val item = adapter.getItem(position) as? SearchItem ?: return
        adapter.selector().select(position)
        withFragment {
            it.selectMarker(item.data.latitude, item.data.longitude)
            it.moveCamera(item.data.latitude, item.data.longitude, null)
        }
        // Re-derives the button state now that the selection changed.
        withActivity(CompleteButtonUpdate)
    }

    fun getCurrentLatLng(): LatLng? = currentLatLng

    fun getAdapter(): Adapter = adapter

    fun getLastSearch(): PagedSearch = lastSearch

    fun poiSearch(): PoiSearcher? = poiSearcher

    /**
     * The !! throws when withActivity yields null, so call this only while the activity is there.
     */
    fun sheetBehavior(): BottomSheetBehavior<LinearLayout> = withActivity(BottomSheetBehaviorHandler)!!

    /** Starts a search (nearby when keyword is empty) around center, from its first page. */
    fun performSearch(keyword: String, center: LatLng, callback: (() -> Unit)?) {
        // Example: performSearch("cafe", p, cb) stores ("cafe", p) at its first page, clears the
        // rows, shows a loading state (1, true), then calls searchKeyword("cafe", p, page).
        lastSearch = PagedSearch(keyword, center)
        pendingLoaded = callback
        adapter.clearItems()
        adapter.setState(PagedSearch.LoadState(1, true))
        search(lastSearch)
    }

    private fun search(search: PagedSearch) {
        // Without a center there is no request, and no result ever arrives to run pendingLoaded.
        val center = search.center ?: return
        if (search.getKeywords().isEmpty()) {
            poiSearcher?.searchNearby(center, search.page)
        } else {
            poiSearcher?.searchKeyword(search.getKeywords(), center, search.page)
        }
    }

    private fun loadMore() {
        // Stops unless the current state reports more pages; the page counter is bumped in place,
        // so later results are appended to the same list.
        if (adapter.state?.hasMore() != true) return
        lastSearch.page++
        search(lastSearch)
    }

    /** Runs the last search again, then onLoaded. */
    fun loadResults(onLoaded: () -> Unit) {
        // Takes the last search's center, else the current place; with neither, nothing runs and
        // onLoaded is never called.
        val center = lastSearch.center ?: currentLatLng ?: return
        performSearch(lastSearch.getKeywords(), center, onLoaded)
    }

    /** Back from a keyword search to the nearby list. */
    fun clearSearch() {
        poiSearcher?.cancelKeywordSearch()
        // With no current place, only the cancel happens and the list stays as it is.
        currentLatLng?.let { performSearch("", it) { selectAt(0) } }
    }

    fun clearSearchFocus() {
        withActivity { findViewById<View>(R.id.searchEdt).clearFocus() }
    }

    fun updateCompleteButton() {
        withActivity(CompleteButtonUpdate)
    }

    fun onSearchClick() {
        sheetBehavior().state = BottomSheetBehavior.STATE_EXPANDED
    }

    private inner class ResultCallback : SearchCallback {
        override fun onResult(pois: List<PoiData>?, locationCity: String?) {
            val keywords = lastSearch.getKeywords()
            // Rows take their type from the keyword of lastSearch at arrival: nearby rows carry an
            // empty keyword, keyword rows carry the keyword.
            val rows = pois.orEmpty().map {
                val location = PoiInfo(it.latitude, it.longitude, null, it.name, it.address)
                if (keywords.isEmpty()) LocationItemMapper.wrapLocation(location) else SearchItem(location, keywords)
            }
            // A page of PAGE_SIZE rows or more is taken as a sign that another page exists.
            val more = rows.size >= PAGE_SIZE
            // Example: 20 rows gives (1, true); 7 rows gives (0, false); 0 rows into an empty list
            // gives (2, false) for nearby or (3, false) for keyword; 0 rows on a later page gives
            // (0, false).
            val state = when {
                rows.isEmpty() && adapter.hasNoItems() -> PagedSearch.LoadState(if (keywords.isEmpty()) 2 else 3, false)
                more -> PagedSearch.LoadState(1, true)
                else -> PagedSearch.LoadState(0, false)
            }
            adapter.addItems(rows, state)
            // Runs after addItems, so a callback such as selectAt(0) finds row 0 in place.
            pendingLoaded?.invoke()
            pendingLoaded = null
        }

        override fun onError(msg: String) {
            // Uses the same state as an empty nearby result; existing rows stay.
            adapter.setState(PagedSearch.LoadState(2, false))
        }
    }

    /**
     * Receives the keyword, whether to move to the result, and an after-load action; moveToResult
     * only decides whether the keyboard is hidden here.
     */
    inner class KeywordSearchHandler(private val mapView: LocationMapView<*>) : (String, Boolean, (() -> Unit)?) -> Unit {
        override fun invoke(keyword: String, moveToResult: Boolean, callback: (() -> Unit)?) {
            // Falls back to the map center when no current position is known
            val center = getCurrentLatLng() ?: mapView.getCenter()
            // If there is no current place and no map center, nothing is searched.
            center?.let {
                performSearch(keyword, it, callback)
                if (moveToResult) {
                    withActivity(HideKeyboardHandler)
                }
            }
        }
    }

    /**
     * Connects the search field to the list: two text watchers, clear and cancel buttons, the
     * search action, and a tap that expands the sheet.
     */
    inner class SearchViewSetup(private val searchKeyword: KeywordSearchHandler) : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            activity.findViewById<SearchEditText>(R.id.searchEdt).addTextChangedListener(SearchTextWatcher(activity))
            activity.findViewById<View>(R.id.clearIv).setOnClickListener(ClearSearchClickListener(activity))
            activity.findViewById<View>(R.id.searchCancelBtn).setOnClickListener(ClearSearchTextClickListener(activity))
            activity.findViewById<SearchEditText>(R.id.searchEdt).setOnSearchListener(SearchTextChangedHandler(activity))
            activity.findViewById<SearchEditText>(R.id.searchEdt).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onSearchClick()
                }
            })
            activity.findViewById<SearchEditText>(R.id.searchEdt).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Every edit drops the rows, refreshes the button and clears markers; empty
                    // text shows the empty state and cancels every search, anything else starts a
                    // keyword search with no move and no follow-up.
                    s?.toString()?.run {
                        getAdapter().clearItems()
                        updateCompleteButton()
                        withFragment(ClearSearchAction)
                        if (isEmpty()) {
                            getAdapter().showEmpty()
                            poiSearch()?.cancelAll()
                            return
                        }
                        searchKeyword(this, false, null)
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
        }

        inner class ClearSearchClickListener(private val activity: LocationActivity) : View.OnClickListener {
            override fun onClick(v: View?) {
                // Emptying the text fires the watchers, which clear rows and cancel searches; the
                // keyboard is then hidden.
                activity.findViewById<SearchEditText>(R.id.searchEdt).setText("")
                KeyboardUtils.hideKeyboard(activity.findViewById<SearchEditText>(R.id.searchEdt))
                getAdapter().clearItems()
            }
        }

        inner class ClearSearchTextClickListener(private val activity: LocationActivity) : View.OnClickListener {
            override fun onClick(v: View?) {
                // The text is emptied first so the watcher's cancelAll runs before clearSearch
                // starts the new nearby search; in the other order it would cancel that search.
                activity.findViewById<SearchEditText>(R.id.searchEdt).setText("")
                clearSearch()
            }
        }

        inner class SearchTextWatcher(private val activity: LocationActivity) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Only toggles the clear icon; searching is left to the other watcher.
                if (s?.length == 0) {
                    activity.findViewById<ImageView>(R.id.clearIv).visibility = View.GONE
                    getAdapter().clearItems()
                } else {
                    activity.findViewById<ImageView>(R.id.clearIv).visibility = View.VISIBLE
                }
            }
        }

        inner class SearchTextChangedHandler(private val activity: LocationActivity) : (String) -> Unit {
            /**
             * Runs on the field's search action and picks one of three paths, then drops focus.
             */
            override fun invoke(text: String) {
                val selectPosition = SelectPositionHandler()
                val currentText = activity.findViewById<SearchEditText>(R.id.searchEdt).text.toString()
                // Same text as the last search with rows present: re-show the current selection.
                // Example: selectedIndex() of -1 becomes 0.
                if (currentText == getLastSearch().getKeywords() && getAdapter().itemCount() > 0) {
                    val index = maxOf(0, getAdapter().selector().selectedIndex())
                    selectPosition(index)
                    withActivity(ScrollToIndexHandler(index))
                } else if (getAdapter().hasNoItems()) {
                    // An empty list reruns the last search and selects its first row.
                    loadResults(SelectFirstItemTask(selectPosition))
                } else {
                    // A fresh keyword triggers a keyword search that moves to the result and
                    // selects the first item in its callback.
                    searchKeyword(text, true, SelectFirstItemCallback(selectPosition))
                }
                clearSearchFocus()
            }

            inner class SelectPositionHandler : (Int) -> Unit {
                /**
                 * Marks the row and shows it with the history marker drawable; the complete button
                 * is not refreshed here.
                 */
                override fun invoke(position: Int) {
                    val item = getAdapter().getItem(position)
                    if (item is SearchItem) {
                        val location = item.data
                        getAdapter().selector().select(position)
                        withFragment(ShowHistoryMarkerHandler(location))
                        withFragment { it.moveCamera(location.latitude(), location.longitude(), null) }
                    }
                }

                inner class ShowHistoryMarkerHandler(private val location: PoiInfo) : (LocationMapView<*>) -> Unit {
                    override fun invoke(mapFragment: LocationMapView<*>) {
                        mapFragment.selectMarker(location.latitude(), location.longitude(), R.drawable.fin_mop_plugins_map_poi_history_item)
                    }
                }
            }

            /**
             * Handed to loadResults; selects row 0 once the rerun returns.
             */
            inner class SelectFirstItemTask(private val handler: SelectPositionHandler) : () -> Unit {
                override fun invoke() {
                    handler(0)
                }
            }

            /**
             * Handed to the keyword search; selects row 0 once its first page arrives.
             */
            inner class SelectFirstItemCallback(private val handler: SelectPositionHandler) : () -> Unit {
                override fun invoke() {
                    handler(0)
                }
            }

            /**
             * Keeps the reselected row in view.
             */
            inner class ScrollToIndexHandler(private val index: Int) : (LocationActivity) -> Unit {
                override fun invoke(activity: LocationActivity) {
                    activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(index)
                }
            }
        }
    }

    /**
     * Adds a plain marker at the place's coordinates.
     */
    class AddLocationMarkerHandler(private val location: PoiInfo) : (LocationMapView<*>) -> Unit {
        override fun invoke(mapView: LocationMapView<*>) {
            mapView.addMarkerAt(location.latitude(), location.longitude())
        }
    }

    object ScrollSearchToTopHandler : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
        }
    }

    object HideKeyboardHandler : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            KeyboardUtils.hideKeyboard(activity)
        }
    }

    object ClearMarkersHandler : (LocationMapView<*>) -> Unit {
        override fun invoke(mapView: LocationMapView<*>) {
            mapView.clearSelectedMarkers()
        }
    }

    /**
     * Reads the adapter from the RecyclerView, since this object has no controller reference.
     */
    object ConfirmSelectedLocationHandler : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            val adapter = activity.findViewById<RecyclerView>(R.id.searchRv).adapter as Adapter
            // With no SearchItem selected, nothing is returned and the screen stays open.
            val selectedItem = adapter.selector().selectedItem() as? SearchItem ?: return
            // The PoiInfo goes as a Parcelable; the caller reads it back under "location_info".
            val result = Intent().putExtra("location_info", selectedItem.data)
            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()
        }
    }

    /**
     * Nearby rows get an empty keyword, the same as a SearchItem built from the place alone.
     */
    object LocationItemMapper : LocationItemMapperContract<PoiInfo, SearchItem> {
        override fun wrapLocation(location: PoiInfo): SearchItem {
            return SearchItem(location, "")
        }
    }

    object BottomSheetBehaviorHandler : (LocationActivity) -> BottomSheetBehavior<LinearLayout> {
        override fun invoke(activity: LocationActivity): BottomSheetBehavior<LinearLayout> {
            // Each call looks the behavior up again from the bottomSheet view's layout params.
            return BottomSheetBehavior.from(activity.findViewById<LinearLayout>(R.id.bottomSheet))
        }
    }

    object HasLocationExtrasHandler : (LocationActivity) -> Boolean {
        override fun invoke(activity: LocationActivity): Boolean {
            return with(activity) {
                // Both extras are required; either one alone falls back to the first location fix.
                intent.hasExtra("latitude") && intent.hasExtra("longitude")
            }
        }
    }

    object MediumAnimDurationHandler : (LocationActivity) -> Long {
        override fun invoke(activity: LocationActivity): Long {
            // System animation durations in milliseconds, widened to Long.
            return activity.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        }
    }

    object ShortAnimDurationHandler : (LocationActivity) -> Long {
        override fun invoke(activity: LocationActivity): Long {
            return activity.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        }
    }

    object ScrollResultsToTopHandler : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
        }
    }

    object ClearSelectionHandler : (LocationMapView<*>) -> Unit {
        override fun invoke(mapView: LocationMapView<*>) {
            mapView.clearSelectedMarkers()
        }
    }


    private object HideKeyboardAction : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            hideKeyboard(activity)
        }
    }

    // The complete button is only enabled while a place is selected
    private object CompleteButtonUpdate : (LocationActivity) -> Unit {

        override fun invoke(activity: LocationActivity) {
            // The button is enabled exactly when a place of the list is selected.
            if (activity.findViewById<RecyclerView>(R.id.searchRv).adapter is Adapter) {
                activity.findViewById<View>(R.id.completeBtn).isEnabled = (activity.findViewById<RecyclerView>(R.id.searchRv).adapter as Adapter).selector().selectedItem() is SearchItem
            }
        }
    }

    private object ScrollToTop : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
        }
    }

    private class ScrollToPositionAction(private val position: Int) :
        (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(position)
        }
    }

    private object HideKeyboardOnScroll : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            hideKeyboard(activity)
        }
    }

    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Runs on every scroll callback whatever dx and dy are, so a scroll the list does by
         * itself also hides the keyboard.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            withActivity(HideKeyboardOnScroll)
        }
    }

    // Matches the search item placed exactly at the given coordinates
    private class LocationMatcher(private val latLng: LatLng) : Adapter.ItemFilter {
        override fun matches(item: ItemDelegate<*>): Boolean {
            return (item is SearchItem && item.data.let {
                // Exact Double equality: only a marker built from the very same values matches.
                it.latitude == latLng.latitude && it.longitude == latLng.longitude
            })
        }
    }

    private inner class SheetCallback(private val mapView: LocationMapView<*>) :
        BottomSheetBehavior.BottomSheetCallback() {
        /**
         * Last slide offset, compared with the next one to tell the drag direction.
         */
        private var sheetOffset = 0f
        /**
         * Previous sheet state, read by onSlide to act only while settling.
         */
        private var lastState = 0

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Visible sheet height in pixels. Example: peek 300, full 1300, offset 0.5 gives 800,
            // so the map shifts up 400 and the logo margin is 400.
            val sheetOut =
                sheetBehavior().peekHeight + (bottomSheet.height - sheetBehavior().peekHeight) * slideOffset
            withActivity(object : (LocationActivity) -> Unit {
                override fun invoke(activity: LocationActivity) {
                    activity.findViewById<View>(R.id.mapLayout).translationY = -(sheetOut / 2f)
                    mapView.setLogoBottomMargin((sheetOut / 2f).toInt())
                    // While settling, show the collapse button when sliding up and hide it when sliding down
                    if (slideOffset - sheetOffset > 0f && activity.findViewById<View>(R.id.collapseBtn).visibility == View.GONE && lastState == BottomSheetBehavior.STATE_SETTLING) {
                        activity.findViewById<View>(R.id.collapseBtn).visibility = View.VISIBLE
                    } else if (slideOffset - sheetOffset < 0f && activity.findViewById<View>(R.id.collapseBtn).visibility == View.VISIBLE && lastState == BottomSheetBehavior.STATE_SETTLING) {
                        activity.findViewById<View>(R.id.collapseBtn).visibility = View.GONE
                    }
                }

            })
            // Stored after the comparison so the next slide sees this offset.
            sheetOffset = slideOffset
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            withActivity {
                // Only expanded and collapsed change anything; other states leave the button as it
                // is.
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        findViewById<View>(R.id.collapseBtn).visibility = View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        findViewById<View>(R.id.collapseBtn).visibility = View.GONE
                        hideKeyboard(this)
                    }
                }
            }
            // Stored last so onSlide calls after this see the new state, such as settling.
            lastState = newState
        }

    }

    /**
     * Draws a hairline across the top of each visible row, inset on both sides.
     */
    private class DividerDecoration(rv: RecyclerView) : RecyclerView.ItemDecoration() {
        private val paint = Paint().apply {
            strokeWidth = 0.5f
            isAntiAlias = true
            color = rv.resources.getColor(
                R.color.fin_mop_plugins_color_divider
            )
        }

        /**
         * 16dp in pixels; for example, density 3 gives 48px.
         */
        private val offset = rv.resources.displayMetrics.density * 16

        override fun onDrawOver(canvas: Canvas?, parent: RecyclerView?) {
            parent?.run {
                // Every child, the first one included, gets a line at its top.
                for (i in 0 until childCount) {
                    val view = getChildAt(i)
                    canvas?.drawLine(
                        view.left + offset,
                        view.top.toFloat(),
                        view.right - offset,
                        view.top.toFloat(),
                        paint
                    )
                }
            }
        }
    }

    private object ClearSearchAction : (LocationMapView<*>) -> Unit {
        /**
         * Run on every edit so markers from the old results go away.
         */
        override fun invoke(mapView: LocationMapView<*>) {
            mapView.clearSelectedMarkers()
        }
    }

    private object SearchVisibilityCheck : (LocationActivity) -> Boolean {
        override fun invoke(activity: LocationActivity): Boolean = activity.findViewById<View>(R.id.searchLayout).visibility == View.VISIBLE
    }

    private object HideSearchKeyboardAction : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            hideKeyboard(activity.findViewById<SearchEditText>(R.id.searchEdt))
        }
    }

    companion object {
        /**
         * A page with at least this many rows counts as full, so scrolling asks for another one.
         */
        private const val PAGE_SIZE = 20
    }
}
