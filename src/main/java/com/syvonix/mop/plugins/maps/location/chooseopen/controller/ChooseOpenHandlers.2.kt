package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.graphics.Canvas
import android.graphics.Paint
import com.google.android.material.bottomsheet.BottomSheetBehavior
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.adapter.FooterAdapter
import com.syvonix.mop.plugins.maps.recycler.ItemDelegate
import com.syvonix.mop.plugins.maps.recycler.item.SearchItem
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationMapView
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.util.keyboard.hideKeyboard
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location.*

internal class ChooseOpenHandlers {

    private object HideKeyboardAction : (LocationActivity) -> Unit {
        override fun invoke(out: LocationActivity) {
            hideKeyboard(out)
        }
    }

    // The complete button is only enabled while the footer adapter's state allows it
    private object CompleteButtonUpdate : (LocationActivity) -> Unit {

        override fun invoke(out: LocationActivity) {
            // Only a FooterAdapter exposes a paging state; with any other adapter the button keeps
            // its current enabled state.
            if (out.searchRv.adapter is FooterAdapter<*>) {
                // The button is enabled exactly when the footer state reports hasMore(), and
                // disabled otherwise.
                out.completeBtn.isEnabled = (out.searchRv.adapter as FooterAdapter<*>).state.hasMore()
            }
        }
    }

    private object ScrollToTop : (LocationActivity) -> Unit {
        override fun invoke(out: LocationActivity) {
            out.searchRv.scrollToPosition(0)
        }
    }

    private class ScrollToPositionAction(private val position: Int) :
        (LocationActivity) -> Unit {
        override fun invoke(out: LocationActivity) {
            out.searchRv.scrollToPosition(position)
        }
    }

    private object HideKeyboardAction2 : (LocationActivity) -> Unit {
        override fun invoke(out: LocationActivity) {
            hideKeyboard(out)
        }
    }

    // Any scroll, in either direction and by any amount, dismisses the soft keyboard.
    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            withActivity(HideKeyboardAction2)
        }
    }

    // Matches the search item placed exactly at the given coordinates
    private class LocationMatcher(private val latLng: LatLng) : Adapter.ItemFilter {
        override fun matches(item: ItemDelegate<*>): Boolean {
            // Coordinates are compared with exact equality, so a point that differs by any
            // rounding does not match.
            return (item is SearchItem && item.poiInfo.let {
                it.latitude == latLng.latitude && it.longitude == latLng.longitude
            })
        }
    }

    private inner class SheetCallback(private val mapView: LocationMapView<*>) :
        BottomSheetBehavior.BottomSheetCallback() {
        /**
         * Slide offset from the previous onSlide call, used to tell whether the sheet is moving up
         * or down.
         */
        private var sheetOffset = 0f
        /**
         * Last state passed to onStateChanged; it starts at 0 until the first state change.
         */
        private var lastState = 0

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Visible sheet height, from peekHeight at offset 0 to the full height at offset 1;
            // e.g. peek 200, height 1000, offset 0.5 gives 600.
            val sheetOut =
                sheetBehavior().peekHeight + (bottomSheet.height - sheetBehavior().peekHeight) * slideOffset
            withActivity(object : (LocationActivity) -> Unit {
                override fun invoke(out: LocationActivity) {
                    // The map is moved up by half the visible sheet height, so for 600 it shifts
                    // by 300.
                    out.mapLayout.translationY = -(sheetOut / 2f)
                    mapView.setPeekHeight((sheetOut / 2f).toInt())
                    // While settling, show the collapse button when sliding up and hide it when sliding down
                    if (slideOffset - sheetOffset > 0f && out.collapseBtn.visibility == View.GONE && lastState == BottomSheetBehavior.STATE_SETTLING) {
                        out.collapseBtn.visibility = View.VISIBLE
                    } else if (slideOffset - sheetOffset < 0f && out.collapseBtn.visibility == View.VISIBLE && lastState == BottomSheetBehavior.STATE_SETTLING) {
                        out.collapseBtn.visibility = View.GONE
                    }
                }

            })
            // Stored after the listener runs, so the comparison above sees the previous offset
            // rather than this one.
            sheetOffset = slideOffset
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // The button is shown on expanded and hidden on collapsed; every other state leaves it
            // as it is.
            withActivity {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        it.collapseBtn.visibility = View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        it.collapseBtn.visibility = View.GONE
                        hideKeyboard(it)
                    }
                }
            }
            // Recorded after handling, so the next onSlide sees the state the sheet is in now.
            lastState = newState
        }

    }

    private class DividerDecoration(rv: RecyclerView) : RecyclerView.ItemDecoration() {
        private val paint = Paint().apply {
            strokeWidth = 0.5f
            isAntiAlias = true
            color = rv.resources.getColor(
                R.color.fin_mop_plugins_color_divider
            )
        }

        /**
         * Sixteen density-independent pixels, converted to pixels using the display density.
         */
        private val offset = rv.resources.displayMetrics.density * 16

        /**
         * A line is drawn at the top edge of every visible child, inset by offset on both sides.
         */
        override fun onDrawOver(canvas: Canvas?, parent: RecyclerView?) {
            parent?.run {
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

    private inner class SearchViewSetup(private val searchHandler: SearchNearbyHandler) : (LocationActivity) -> Unit {
        override fun invoke(out: LocationActivity) {
            out.searchEdt.addTextChangedListener(SearchTextWatcher(
                this,
                out
            ))
            out.clearIv.setOnClickListener(ClearSearchClickListener(
                this,
                out
            ))
            out.searchCancelBtn.setOnClickListener(ClearSearchTextClickListener(
                this,
                out
            ))
            out.searchEdt.setOnSearchListener(SearchTextChangedHandler(
                this,
                out
            ))
            out.searchEdt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onSearchClick()
                }
            })
            // This second watcher runs a fresh search on every text change, after clearing all
            // previous results.
            out.searchEdt.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    s?.toString()?.run {
                        searchAdapter().clear()
                        clearSearchResults()
                        withFragment(ClearSearchAction)
                        // Empty text shows the empty view and cancels any pending POI search in
                        // place of searching.
                        if (isEmpty()) {
                            searchAdapter().showEmpty()
                            poiSearch()?.cancel()
                            return
                        }
                        searchHandler.searchNearby(this, false)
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
    }

    private object ClearSearchAction : (LocationMapView<*>) -> Unit {
        override fun invoke(out: LocationMapView<*>) {
            out.clearSearch()
        }
    }

    private object SearchVisibilityCheck : (LocationActivity) -> Boolean {
        /**
         * True only while searchLayout is VISIBLE; both INVISIBLE and GONE count as hidden.
         */
        override fun invoke(out: LocationActivity): Boolean = out.searchLayout.visibility == View.VISIBLE
    }

    private object HideSearchKeyboardAction : (LocationActivity) -> Unit {
        override fun invoke(out: LocationActivity) {
            // Only the search field is passed here, unlike the other actions, which pass the whole
            // activity.
            hideKeyboard(out.searchEdt)
        }
    }

}
