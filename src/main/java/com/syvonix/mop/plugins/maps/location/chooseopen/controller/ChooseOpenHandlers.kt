package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import com.google.android.material.bottomsheet.BottomSheetBehavior
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.recycler.Adapter.LocationItemMapperContract
import com.syvonix.mop.plugins.maps.recycler.item.SearchItem
import com.syvonix.mop.plugins.maps.util.view.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.poi.PoiInfo
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.AbsController
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.widget.SearchEditText

class ChooseOpenHandlers : AbsController() {

    inner class SearchNearbyHandler(private val mapView: LocationMapView<*>) : (String, Boolean, (() -> Unit)?) -> Unit {
        override fun invoke(keyword: String, moveToResult: Boolean, callback: (() -> Unit)?) {
            // Falls back to the map center when no current position is known
            val center = getCurrentLatLng() ?: mapView.center()
            // If neither a current position nor a map center is available, nothing is searched and
            // the callback is never invoked.
            center?.let {
                performSearch(keyword, it, callback)
                // The keyboard is hidden only after the search has been started, and only when the
                // caller asked to move to the result.
                if (moveToResult) {
                    withActivity(HideKeyboardHandler)
                }
            }
        }
    }

    inner class SearchViewSetup(private val searchNearby: SearchNearbyHandler) {
        inner class ClearSearchClickListener(private val activity: LocationActivity) : View.OnClickListener {
            override fun onClick(v: View?) {
                // Setting the text to empty also fires SearchTextWatcher, which hides the clear
                // icon.
                activity.findViewById<SearchEditText>(R.id.searchEdt).setText("")
                KeyboardUtils.hideKeyboard(activity.findViewById<SearchEditText>(R.id.searchEdt))
                getAdapter().clearItems()
            }
        }

        inner class ClearSearchTextClickListener(private val activity: LocationActivity) : View.OnClickListener {
            override fun onClick(v: View?) {
                activity.findViewById<SearchEditText>(R.id.searchEdt).setText("")
                clearSearch()
            }
        }

        inner class SearchTextWatcher(private val activity: LocationActivity) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A null Editable has no length, so the comparison is false and it takes the
                // non-empty branch, which shows the clear icon.
                if (s?.length == 0) {
                    activity.findViewById<ImageView>(R.id.clearIv).visibility = View.GONE
                    // Emptying the text also drops stale results, so no old list remains under an
                    // empty field.
                    getAdapter().clearItems()
                } else {
                    activity.findViewById<ImageView>(R.id.clearIv).visibility = View.VISIBLE
                }
            }
        }

        inner class SearchTextChangedHandler(private val activity: LocationActivity) : (String) -> Unit {
            override fun invoke(text: String) {
                val selectPosition = SelectPositionHandler()
                val currentText = activity.findViewById<SearchEditText>(R.id.searchEdt).text.toString()
                // When the field still holds the last searched keyword and results exist, the
                // existing list is reused: the current selection is re-shown instead of searching
                // again.
                if (currentText == getLastSearch().getKeywords() && getAdapter().itemCount() > 0) {
                    // selectedIndex() may be below zero when nothing is selected; clamping to 0
                    // then falls back to the first item, e.g. -1 becomes 0.
                    val index = maxOf(0, getAdapter().selector().selectedIndex())
                    selectPosition(index)
                    withActivity(ScrollToIndexHandler(index))
                } else if (getAdapter().hasNoItems()) {
                    loadResults(SelectFirstItemTask(selectPosition))
                } else {
                    // A fresh keyword triggers a nearby search that moves to the result and
                    // selects the first item in its callback.
                    searchNearby(text, true, SelectFirstItemCallback(selectPosition))
                }
                // Runs on every branch, after the selection or search has been started.
                updateSearch()
            }

            inner class SelectPositionHandler : (Int) -> Unit {
                override fun invoke(position: Int) {
                    val item = getAdapter().getItem(position)
                    // Items other than SearchItem are ignored, so no marker is added and the map
                    // does not move for them.
                    if (item is SearchItem) {
                        val location = item.location
                        withFragment(ShowHistoryMarkerHandler(location))
                        moveTo(location.latitude(), location.longitude(), null, true)
                    }
                }

                inner class ShowHistoryMarkerHandler(private val location: PoiInfo) : (LocationMapView<*>) -> Unit {
                    override fun invoke(mapFragment: LocationMapView<*>) {
                        mapFragment.addMarker(location.latitude(), location.longitude(), R.drawable.fin_mop_plugins_map_poi_history_item)
                    }
                }
            }

            inner class SelectFirstItemTask(private val handler: SelectPositionHandler) : () -> Unit {
                override fun invoke() {
                    handler(0)
                }
            }

            inner class SelectFirstItemCallback(private val handler: SelectPositionHandler) : () -> Unit {
                override fun invoke() {
                    handler(0)
                }
            }

            inner class ScrollToIndexHandler(private val index: Int) : (LocationActivity) -> Unit {
                override fun invoke(activity: LocationActivity) {
                    activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(index)
                }
            }
        }
    }

    class AddLocationMarkerHandler(private val location: PoiInfo) : (LocationMapView<*>) -> Unit {
        override fun invoke(mapView: LocationMapView<*>) {
            mapView.addMarker(location.latitude(), location.longitude())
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
            mapView.clear()
        }
    }

    object ConfirmSelectedLocationHandler : (LocationActivity) -> Unit {
        override fun invoke(activity: LocationActivity) {
            val adapter = activity.findViewById<RecyclerView>(R.id.searchRv).adapter as Adapter
            // Confirming with no selection, or with a selection that is not a SearchItem, leaves
            // the activity open and sets no result.
            val selectedItem = adapter.selector().selectedItem() as? SearchItem ?: return
            // The PoiInfo is cast to Parcelable so the Parcelable overload of putExtra is chosen;
            // the caller reads it back under "location_info".
            val result = Intent().putExtra("location_info", selectedItem.location as Parcelable)
            // The result is set before finish() so it is delivered to the caller.
            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()
        }
    }

    object LocationItemMapper : LocationItemMapperContract<PoiInfo, SearchItem> {
        override fun wrapLocation(location: PoiInfo): SearchItem {
            // Wrapped locations get an empty second argument.
            return SearchItem(location, "")
        }
    }

    /**
     * Requires the bottomSheet view to use BottomSheetBehavior; BottomSheetBehavior.from throws
     * otherwise.
     */
    object BottomSheetBehaviorHandler : (LocationActivity) -> BottomSheetBehavior<LinearLayout> {
        override fun invoke(activity: LocationActivity): BottomSheetBehavior<LinearLayout> {
            return BottomSheetBehavior.from(activity.findViewById<LinearLayout>(R.id.bottomSheet))
        }
    }

    object HasLocationExtrasHandler : (LocationActivity) -> Boolean {
        override fun invoke(activity: LocationActivity): Boolean {
            return with(activity) {
                // Both coordinates must be present; an intent carrying only one of them counts as
                // having no location.
                intent.hasExtra("latitude") && intent.hasExtra("longitude")
            }
        }
    }

    object MediumAnimDurationHandler : (LocationActivity) -> Long {
        override fun invoke(activity: LocationActivity): Long {
            // The platform value is an int in milliseconds, widened to Long for animation APIs.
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
            mapView.clear()
        }
    }
}
