/*
 * Keeps data rows and an optional footer in one sequence for RecyclerView: positions below
 * items.size are rows, and the next position is the footer. View types are the rows' layout
 * resources. Each holder factory is recorded when its type is asked for, so onCreateViewHolder
 * depends on getItemViewType having run first for that type.
 */
package com.syvonix.mop.plugins.maps.recycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.recycler.item.StateItem

/** The rows of a list, one selected at most, and a footer row with the paging state. */
class Adapter : RecyclerView.Adapter<ItemHolder<*>>() {
    private val items = ArrayList<ItemDelegate<*>>()
    private var footer: StateItem? = null
    /**
     * Maps a layout resource to its holder factory; two delegates with one layout but different
     * factories overwrite each other, and the last one asked for wins.
     */
    private val factories = HashMap<Int, ViewHolderFactory<out ItemHolder<*>>>()
    val selector = Selector()
    var onItemClick: ((Int) -> Unit)? = null

    /** The data rows, less the footer. */
    val count: Int get() = items.size

    val state: PagedSearch.LoadState? get() = footer?.data

    fun selector() = selector

    fun itemCount() = count

    fun hasNoItems() = items.isEmpty()

    fun getItem(position: Int): ItemDelegate<*>? = items.getOrNull(position)

    /**
     * The selection is reset too, since the old index would otherwise point at whichever row comes
     * there next.
     */
    fun clearItems() {
        items.clear()
        footer = null
        selector.selected = -1
        notifyDataSetChanged()
    }

    fun showEmpty() = setState(PagedSearch.LoadState(2, false))

    fun setState(state: PagedSearch.LoadState) {
        footer = StateItem(state)
        notifyDataSetChanged()
    }

    fun addItems(rows: List<ItemDelegate<*>>, state: PagedSearch.LoadState) {
        items.addAll(rows)
        setState(state)
    }

    /**
     * Any position past the rows gives the footer; with no footer set, this throws.
     */
    private fun delegateAt(position: Int): ItemDelegate<*> = items.getOrNull(position) ?: footer!!

    override fun getItemCount() = items.size + if (footer == null) 0 else 1

    override fun getItemViewType(position: Int): Int {
        val delegate = delegateAt(position)
        factories[delegate.getLayoutRes()] = delegate.getHolderFactory()
        return delegate.getLayoutRes()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder<*> {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return factories.getValue(viewType).create(view)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ItemHolder<*>, position: Int) {
        (holder as ItemHolder<ItemDelegate<*>>).bind(holder.itemView.context, this, delegateAt(position), position)
        holder.itemView.setOnClickListener {
            // Read at click time rather than at bind, so a row that moved since binding reports
            // its current position. The footer and -1 (no position) fall outside items.indices and
            // are ignored.
            val at = holder.adapterPosition
            if (at in items.indices) onItemClick?.invoke(at)
        }
    }

    inner class Selector {
        internal var selected = -1

        fun selectedIndex() = selected

        fun selectedItem(): ItemDelegate<*>? = getItem(selected)

        fun isSelected(item: ItemDelegate<*>) = selectedItem() === item

        fun select(position: Int) {
            selected = position
            // Rebinds every row so both the old and the new selected row redraw. The range is not
            // checked: -1 or an out-of-range value makes selectedItem null through getOrNull.
            notifyDataSetChanged()
        }

        /** Selects the first row the filter matches; -1 when none does. */
        fun select(filter: ItemFilter): Int {
            val position = items.indexOfFirst { filter.matches(it) }
            if (position >= 0) select(position)
            return position
        }
    }

    interface LocationItemMapperContract<L, I> {
        fun wrapLocation(location: L): I
    }

    interface ItemFilter {
        fun matches(item: ItemDelegate<*>): Boolean
    }
}
