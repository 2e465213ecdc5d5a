package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.HostView

/**
 * A host's page stack; its callbacks are told of each page pushed, popped and replaced.
 */
class PageManager {

    interface PageCallback {
        fun onPagePushed(page: HostView)

        fun onPagePopped(page: HostView, topPage: HostView)

        fun onPageReplaced(page: HostView)
    }

    private val pages = ArrayList<HostView>()
    private val callbacks = mutableListOf<PageCallback>()

    fun addPageCallback(callback: PageCallback) {
        if (callback !in callbacks) callbacks.add(callback)
    }

    fun pushPage(page: HostView) {
        pages.add(page)
        // Callbacks are told over a copy, so one may add another callback while being told.
        callbacks.toList().forEach { it.onPagePushed(page) }
    }

    /** Pops the top page; the last page stays, and then false is returned. */
    fun popPage(): Boolean {
        // With one page or none nothing pops: a stack of 1 returns false, and back then leaves the
        // screen.
        if (pages.size < 2) return false
        val page = pages.removeAt(pages.size - 1)
        // Callbacks get the popped page and the page now on top.
        callbacks.toList().forEach { it.onPagePopped(page, pages.last()) }
        return true
    }

    /** Puts page in place of the top page, or pushes it on an empty stack. */
    fun replacePage(page: HostView) {
        if (pages.isEmpty()) return pushPage(page)
        // Callbacks hear only the new page, not the one it replaced.
        pages[pages.size - 1] = page
        callbacks.toList().forEach { it.onPageReplaced(page) }
    }
}
