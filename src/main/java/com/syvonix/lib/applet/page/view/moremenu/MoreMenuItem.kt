package com.syvonix.lib.applet.page.view.moremenu

/**
 * An item of the more menu: a built-in one (its id starts with "internal") or one that the host app
 * registered, which Gson fills from the main process's JSON.
 */
data class MoreMenuItem(
    val id: String = "",
    val title: String = "",
    val image: String? = null,
    val icon: Int = 0,
    val darkImage: String? = null,
    val type: MoreMenuType? = null,
    val isEnable: Boolean = true
)

/** COMMON items are handled by the host app; ON_MINI_PROGRAM items by the applet. */
enum class MoreMenuType {
    /**
     * A type missing from the JSON, or a name Gson does not know, leaves MoreMenuItem.type null,
     * which is neither of these.
     */
    COMMON,
    ON_MINI_PROGRAM
}
