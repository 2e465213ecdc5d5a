package com.syvonix.mop.plugins.maps.recycler

import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onLoadMore] when scrolling stops on the last item after a downward scroll.
 */
abstract class LoadMoreListener : RecyclerView.OnScrollListener() {

    /**
     * Last nonzero vertical delta seen during the current scroll; positive means scrolling toward
     * later items.
     */
    private var scrollDy = 0

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        if (dy != 0) {
            scrollDy = dy
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // The check runs once scrolling stops.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (recyclerView.childCount > 0) {
                val last = recyclerView.getChildAdapterPosition(
                    recyclerView.getChildAt(recyclerView.childCount - 1)
                )
                // A zero-item or upward scroll never triggers loading, even when the last item is
                // visible.
                if (last == recyclerView.adapter.itemCount - 1 && scrollDy > 0) {
                    onLoadMore()
                }
            }
            // Reset on every idle so an old downward delta cannot trigger loading after a later
            // tap.
            scrollDy = 0
        }
    }

    abstract fun onLoadMore()
}
