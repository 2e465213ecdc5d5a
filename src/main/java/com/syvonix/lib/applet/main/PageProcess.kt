package com.syvonix.lib.applet.main

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import java.util.WeakHashMap

/** The state of an applet screen's pages: for a mini-game, whether its start has finished. */
class PageProcess private constructor() {
    var isGamePendingStartInitCompleted: Boolean = false

    companion object {
        private val processes = WeakHashMap<Activity, PageProcess>()

        @JvmStatic
        fun get(activity: FragmentActivity): PageProcess = processes.getOrPut(activity) { PageProcess() }
    }
}
