package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import org.json.JSONObject

/** The items that the host app adds to an applet's more menu, and what a click on one of its COMMON items does. */
interface MoreMenuItemsHandler {
    /**
     * The host's items for the applet appId; an empty list adds none.
     */
    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>

    /** appInfo holds the applet's title, avatar, id, type, user and login info. */
    fun onRegisteredMoreMenuItemClicked(appId: String, url: String?, menuId: String, appInfo: JSONObject)
}
