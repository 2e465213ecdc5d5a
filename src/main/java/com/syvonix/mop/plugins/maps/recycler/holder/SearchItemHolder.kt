/*
 * Binds one SearchItem into a search result row. It shows the keyword-highlighted title built by
 * the item, the POI address and a selection mark.
 */
package com.syvonix.mop.plugins.maps.recycler.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.recycler.Adapter
import com.syvonix.mop.plugins.maps.recycler.ItemHolder
import com.syvonix.mop.plugins.maps.recycler.item.SearchItem

class SearchItemHolder(view: View) : ItemHolder<SearchItem>(view) {

    private val nameTv: TextView = itemView.findViewById(R.id.name)
    private val addressTv: TextView = itemView.findViewById(R.id.address)
    private val selectIv: ImageView = itemView.findViewById(R.id.select)

    override fun bind(context: Context, adapter: Adapter, delegate: SearchItem, position: Int) {
        val poi = delegate.data
        nameTv.text = delegate.buildTitle(context)
        addressTv.text = poi.address
        // The mark is visible only while the adapter's selector reports this item as selected. It
        // is set to GONE otherwise, so a mark from an earlier bind does not linger.
        selectIv.visibility = if (adapter.selector.isSelected(delegate)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
