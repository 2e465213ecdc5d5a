package com.syvonix.lib.applet.modules.favorite.resp

/** The store's answer to a favorite-state request. */
class AppletFavoriteStateResp(val isFavorite: Boolean = false)

/** The store's answer to adding or removing a favorite. */
class AppletFavoriteStateChangeResp

/** One page of the user's favorite applets and how many there are in all. */
class FavoriteAppletListResp(val total: Int = 0, val list: List<FavoriteApplet>? = null)

/**
 * Each entry names only its applet, and appId may be null.
 */
class FavoriteApplet(val appId: String? = null)
