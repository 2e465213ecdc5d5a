package com.syvonix.lib.applet.page

/** What shows and hides an applet's more menu. */
interface MoreMenuController {
    fun changeMoreMenuVisibility()
}
