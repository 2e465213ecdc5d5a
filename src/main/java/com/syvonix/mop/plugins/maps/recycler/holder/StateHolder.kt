/*
 * Binds a StateItem, which wraps a PagedSearch.LoadState, into a status row made of a message text
 * and a progress bar. The state's type picks which view shows and what the message says. The
 * adapter's count picks whether the row fills the list or sits as a padded footer.
 */
package com.syvonix.mop.plugins.maps.recycler.holder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.recycler.ItemHolder
import com.syvonix.mop.plugins.maps.recycler.PagedSearch
import com.syvonix.mop.plugins.maps.recycler.item.StateItem
import com.syvonix.mop.plugins.maps.util.dimen.dip

class StateHolder(view: View) : ItemHolder<StateItem>(view) {

    private val messageTv: TextView = itemView.findViewById(R.id.stateErrorOrEmpty)
    private val loadingBar: ProgressBar = itemView.findViewById(R.id.stateLoading)

    override fun bind(context: Context, adapter: Adapter, delegate: StateItem, position: Int) {
        val footer: PagedSearch.LoadState = delegate.data
        // Every branch sets the message text, so the not-found string from an earlier bind does
        // not linger; any type other than 1, 2 or 3 hides both views.
        val (messageViewVisibility, loadingViewVisibility) = when (footer.type) {
            2 -> {
                messageTv.text = ""
                Pair(View.VISIBLE, View.GONE)
            }
            /*Loading*/
            1 -> {
                messageTv.text = ""
                Pair(View.GONE, View.VISIBLE)
            }
            /*Not found*/
            3 -> {
                messageTv.setText(R.string.fin_mop_plugin_poi_not_found)
                Pair(View.VISIBLE, View.GONE)
            }
            else -> {
                messageTv.text = ""
                Pair(View.GONE, View.GONE)
            }
        }
        messageTv.visibility = messageViewVisibility
        loadingBar.visibility = loadingViewVisibility
        // With a count of zero the row takes the parent's full height and uses 40 and 80 dip top
        // margins; otherwise it wraps content with 16 dip of vertical padding. Both branches set
        // height, padding and both margins, so no value carries over from an earlier bind.
        if (adapter.count == 0) {
            itemView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            itemView.setPadding(0, 0, 0, 0)
            (messageTv.layoutParams as ViewGroup.MarginLayoutParams).topMargin = context.dip(40)
            (loadingBar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = context.dip(80)
        } else {
            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.setPadding(0, context.dip(16), 0, context.dip(16))
            (messageTv.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            (loadingBar.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
        }
        // The layout params were edited in place, which alone does not trigger a new layout pass.
        itemView.requestLayout()
    }
}
