/*
 * Wraps a PoiInfo as a list entry that inflates the location search row layout and builds
 * SearchItemHolder instances through one shared factory. The holder calls buildTitle during bind
 * to get the POI name with each keyword match colored.
 */
package com.syvonix.mop.plugins.maps.recycler.item

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.recycler.ItemDelegate
import com.syvonix.mop.plugins.maps.recycler.ItemHolder
import com.syvonix.mop.plugins.maps.recycler.ViewHolderFactory
import com.syvonix.mop.plugins.maps.recycler.holder.SearchItemHolder
import com.syvonix.mop.plugins.maps.location.Places.PoiInfo

class SearchItem(data: PoiInfo, private val keywords: String) : ItemDelegate<PoiInfo>(data) {

    companion object {
        private val HOLDER_FACTORY = object : ViewHolderFactory<SearchItemHolder> {
            override fun create(view: View): SearchItemHolder {
                return SearchItemHolder(view)
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fin_mop_plugins_item_location_search
    }

    override fun getHolderFactory(): ViewHolderFactory<out ItemHolder<*>> {
        return HOLDER_FACTORY
    }

    // Highlights every occurrence of the keywords in the name.
    fun buildTitle(context: Context): CharSequence {
        // An empty keyword would match at every index without the index advancing, so the plain
        // name is returned before the loop.
        if (keywords.isEmpty()) {
            return data.name ?: ""
        }
        val spannable = SpannableString(data.name.orEmpty())
        var i = 0
        while (i >= 0 && i < spannable.length) {
            i = data.name?.indexOf(keywords, i) ?: -1
            if (i < 0) {
                break
            }
            val j = i + keywords.length
            spannable.setSpan(
                ForegroundColorSpan(context.resources.getColor(R.color.fin_mop_plugins_color_text_span)), i, j,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The search resumes after each match, so matches never overlap. The name abxab with
            // keyword ab gets spans 0 to 2 and 3 to 5, while aaa with aa gets a single span.
            i = j
        }
        return spannable
    }
}
