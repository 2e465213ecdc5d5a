package com.syvonix.lib.applet.rest.model

/** The more menu that an applet's config sets (menu v2): its items in order. */
class MenuInfo(val list: List<MenuInfoItem>? = null)

/**
 * id defaults to "" when the config leaves it out; the images may be null.
 */
class MenuInfoItem(val id: String = "", val name: String? = null, val image: String? = null, val darkImage: String? = null)
