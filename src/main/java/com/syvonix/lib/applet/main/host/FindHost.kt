package com.syvonix.lib.applet.main.host

import android.view.View

/** The host whose view holds this view; null while the view is not in one. */
fun View.findHostFromParent(): Host? {
    var parent = parent
    // Walks up to the nearest HostContainer ancestor. The view itself is never checked.
    while (parent != null) {
        if (parent is Host.HostContainer) return parent.host
        parent = parent.parent
    }
    return null
}
