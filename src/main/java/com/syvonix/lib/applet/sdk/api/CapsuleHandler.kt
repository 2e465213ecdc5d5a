package com.syvonix.lib.applet.sdk.api

import android.content.Context

import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.MoreMenuController

open class CapsuleHandler {

    class CloseButtonClickHandler internal constructor(
        private val appHost: AppHost
    ) {

        fun closeApplet() {
            appHost.close()
        }
    }

    class MoreButtonClickHandler internal constructor(
        private val host: Host
    ) {

        fun changeDefaultMoreMenuVisibility() {
            // Offline web applets toggle the menu only on an applet screen, other applets through
            // the host view; either cast may fail and then nothing happens.
            if (host.finAppInfo.isOfflineWeb) {
                ((host as? AppHost)?.hostView() as? MoreMenuController)?.changeMoreMenuVisibility()
            } else {
                (host.hostView() as? MoreMenuController)?.changeMoreMenuVisibility()
            }
        }
    }

    /**
     * Does nothing by default, so a subclass decides whether to call handler.closeApplet().
     */
    open fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler) {
    }

    open fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler) {
    }
}
