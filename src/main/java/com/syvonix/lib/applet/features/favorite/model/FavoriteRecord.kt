package com.syvonix.lib.applet.features.favorite.model

/** Whether the user has the applet among the favorites, as the store last said. */
data class FavoriteRecord(val userId: String, val appId: String, val favorite: Boolean)
