package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.page.view.webview.FinPageWebView

/** The page a host shows, through its core. */
class Page(val pageCore: PageCore?)

/** A page's web view, and whether the page allows forwarding (null: ask the applet). */
class PageCore(val pageWebView: FinPageWebView?) {
    var showForwardMenu: Boolean? = null
}
