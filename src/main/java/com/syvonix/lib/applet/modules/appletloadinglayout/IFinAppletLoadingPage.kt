package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** The page an applet screen shows while its applet loads: what shows during the load, and why it failed. */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {
    /**
     * Subclasses make both views: loadingLayout shows during the load, failureLayout after it
     * fails.
     */
    abstract val loadingLayout: View
    abstract val failureLayout: View
}
