package com.syvonix.lib.applet.page.view.moremenu

import com.syvonix.lib.applet.rest.model.MenuInfoItem

/** Keeps the registered items that a menu info lists, in its order; the merged list goes to the parent's callback. */
internal class MoreMenuFilter(val parent: Parent) {
    /**
     * menuInfoItems holds the menu info's list as it came, nulls included.
     */
    class Parent(val menuInfoItems: List<MenuInfoItem?>, val callback: (List<MoreMenuItem>) -> Unit)
}
