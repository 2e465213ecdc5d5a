package com.syvonix.lib.applet.media.video.server

import android.os.Binder

/**
 * What a bind to [PlayerService] returns: the player's hold on the service's foreground notification.
 */
class PlayerBinder(private val service: PlayerService) : Binder() {
    /**
     * Each call goes straight to the service given at construction.
     */
    fun startNormalForeground() = service.startNormalForeground()

    fun destroyNormalForeground() = service.destroyNormalForeground()
}
