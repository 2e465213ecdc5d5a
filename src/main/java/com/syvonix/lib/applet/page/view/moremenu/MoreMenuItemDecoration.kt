/*
 * Gives every side of each more-menu cell the same 8 dp gap.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spaces the more menu's items evenly. */
class MoreMenuItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Converts 8 dp to pixels, so a density of 2.75 gives 22 px.
        val space = (8 * view.resources.displayMetrics.density).toInt()
        outRect.set(space, space, space, space)
    }
}
