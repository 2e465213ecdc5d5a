package com.syvonix.lib.applet.page.view.moremenu

import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.rest.model.MenuInfoItem

/**
 * Acts as a function on the menu items it receives and reports the merged list through
 * filter.parent.callback instead of returning it.
 */
internal class MoreMenuMerger(private val filter: MoreMenuFilter) : (List<MoreMenuItem>) -> Unit {

    override fun invoke(tempMenuItems: List<MoreMenuItem>) {
        mergeMenuItems(tempMenuItems)
    }

    // Keeps the order of the menu info items and skips those without a matching menu item.
    private fun mergeMenuItems(tempMenuItems: List<MoreMenuItem>) {
        val mergedMoreMenuItems = ArrayList<MoreMenuItem>()
        for (j in 0 until filter.parent.menuInfoItems.size) {
            val moreMenuItem = filter.parent.menuInfoItems[j] ?: continue
            val matchedMoreMenuItem = tempMenuItems.find { it.id == moreMenuItem.id } ?: continue
            // A null or blank configured name falls back to the matched item's own title.
            val menuTitle = if (moreMenuItem.name.isNullOrBlank()) {
                matchedMoreMenuItem.title
            } else {
                moreMenuItem.name
            }
            mergedMoreMenuItems.add(
                MoreMenuItem(
                    matchedMoreMenuItem.id,
                    menuTitle,
                    StringUtils.normalize(moreMenuItem.image),
                    matchedMoreMenuItem.icon,
                    moreMenuItem.darkImage,
                    matchedMoreMenuItem.type,
                    matchedMoreMenuItem.isEnable
                )
            )
        }
        // Called even when nothing matched, so the callback can receive an empty list.
        filter.parent.callback.invoke(mergedMoreMenuItems)
    }

}
