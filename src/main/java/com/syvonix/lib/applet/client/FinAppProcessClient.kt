package com.syvonix.lib.applet.client

import android.app.Activity

/**
 * Hooks of the host app for the applet screens of this process.
 */
object FinAppProcessClient {
    /** Shows the host's own content while an applet loads from the cache. */
    interface AppletLoadingCallback {
        fun shouldShowCustomContent(finAppInfo: FinAppInfo): Boolean

        fun showCustomContent(finAppInfo: FinAppInfo, activity: Activity, handler: AppletCustomContentHandler)
    }

    /** Given to the host's custom content while it shows. */
    class AppletCustomContentHandler

    @JvmStatic
    var appletLoadingCallback: AppletLoadingCallback? = null
}
