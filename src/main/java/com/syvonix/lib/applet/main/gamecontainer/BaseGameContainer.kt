/*
 * Gives each mini-game container a FinAppletContainer for its screen, created on first request and
 * reused after that.
 */
package com.syvonix.lib.applet.main.gamecontainer

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer

/** A mini-game container of an applet screen. */
abstract class BaseGameContainer(protected val activity: FinAppHomeActivity) : GameContainer {
    private val appletContainer by lazy { FinAppletContainer(activity) }

    fun getFinAppletContainer(): FinAppletContainer = appletContainer
}
