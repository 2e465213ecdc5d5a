package com.syvonix.lib.applet.client

/**
 * Passes an applet's load failures, found by the store, to the applet screens that listen for them.
 */
class FinAppManager {
    fun interface LoadFailListener {
        fun onAppletLoadFail(appId: String, code: Int, msg: String)
    }

    private val listeners = mutableListOf<LoadFailListener>()

    /**
     * A listener added twice is called twice; remove takes off one copy.
     */
    fun addLoadFailListener(listener: LoadFailListener) = synchronized(listeners) { listeners.add(listener) }

    fun removeLoadFailListener(listener: LoadFailListener) = synchronized(listeners) { listeners.remove(listener) }

    fun onAppletLoadFail(appId: String, code: Int, msg: String) {
        // The list is copied under the lock and the listeners are called outside it. A listener
        // can then remove itself or add another without a ConcurrentModificationException or a
        // deadlock.
        synchronized(listeners) { listeners.toList() }.forEach { it.onAppletLoadFail(appId, code, msg) }
    }
}
