/*
 * Merges the menu entries registered by the caller with the parent's menu info list and passes the
 * result to the parent callback. The class is used as a function: invoking it walks
 * filter.parent.menuInfoItems in order and pairs each info item with a registered item of the same
 * id. The merged item takes its title, normalized image and dark image from the info item, and
 * everything else from the registered item.
 */
package com.syvonix.lib.applet.page.view.moremenu

import com.syvonix.lib.applet.modules.ext.StringUtils
import com.syvonix.lib.applet.rest.model.MenuInfoItem

internal class MoreMenuMerger(private val filter: MoreMenuFilter) : (List<MoreMenuItem>) -> Unit {

    override fun invoke(registeredItems: List<MoreMenuItem>) {
        mergeMenuItems(registeredItems)
    }

    // Keeps the order of the menu info items and skips those without a matching menu item.
    private fun mergeMenuItems(registeredItems: List<MoreMenuItem>) {
        val mergedMoreMenuItems = ArrayList<MoreMenuItem>()
        for (j in 0 until filter.parent.menuInfoItems.size) {
            val menuInfoItem = filter.parent.menuInfoItems[j] ?: continue
            // find returns the first match, so a later registered item that repeats an id is never
            // used.
            val matchedMoreMenuItem = registeredItems.find { it.id == menuInfoItem.id } ?: continue
            // A null or blank name, such as "  ", falls back to the registered title.
            val menuTitle = if (menuInfoItem.name.isNullOrBlank()) {
                matchedMoreMenuItem.title
            } else {
                menuInfoItem.name
            }
            mergedMoreMenuItems.add(
                MoreMenuItem(
                    matchedMoreMenuItem.id,
                    menuTitle,
                    StringUtils.normalize(menuInfoItem.image),
                    matchedMoreMenuItem.icon,
                    menuInfoItem.darkImage,
                    matchedMoreMenuItem.type,
                    matchedMoreMenuItem.isEnable
                )
            )
        }
        // The callback runs even when nothing matched, and then receives an empty list.
        filter.parent.callback.invoke(mergedMoreMenuItems)
    }

}
