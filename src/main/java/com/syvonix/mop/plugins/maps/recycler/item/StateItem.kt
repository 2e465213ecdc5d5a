/*
 * Wraps a PagedSearch.LoadState as a list entry that inflates the search state row layout, which
 * StateHolder then binds.
 */
package com.syvonix.mop.plugins.maps.recycler.item

import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.recycler.ItemDelegate
import com.syvonix.mop.plugins.maps.recycler.ItemHolder
import com.syvonix.mop.plugins.maps.recycler.PagedSearch
import com.syvonix.mop.plugins.maps.recycler.ViewHolderFactory
import com.syvonix.mop.plugins.maps.recycler.holder.StateHolder

class StateItem(state: PagedSearch.LoadState) : ItemDelegate<PagedSearch.LoadState>(state) {

    companion object {
        /**
         * One factory instance in the companion object serves every StateItem and only wraps the
         * given view in a StateHolder.
         */
        private val HOLDER_FACTORY = object : ViewHolderFactory<StateHolder> {
            override fun create(view: View): StateHolder {
                return StateHolder(view)
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fin_mop_plugins_item_location_search_state
    }

    override fun getHolderFactory(): ViewHolderFactory<out ItemHolder<*>> {
        return HOLDER_FACTORY
    }
}
