/*
 * Base holder to which Adapter hands each row's delegate and position when binding.
 */
package com.syvonix.mop.plugins.maps.recycler

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ItemHolder<D : ItemDelegate<*>>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(context: Context, adapter: Adapter, delegate: D, position: Int)
}
