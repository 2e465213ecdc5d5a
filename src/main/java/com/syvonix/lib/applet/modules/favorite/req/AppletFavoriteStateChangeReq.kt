package com.syvonix.lib.applet.modules.favorite.req

/** Adds the applet to, or removes it from, the user's favorites; the user id goes plain or SM-encrypted. */
class AppletFavoriteStateChangeReq(val appId: String, val userId: String?, val encryptedUserId: String?)
