package com.syvonix.lib.applet.internal.pkg.task

/** A load of one of an applet's packages: its status and its id. */
class PackageDownloadTask(var status: Int, var taskId: Int) {
    companion object {
        /**
         * Statuses run from 2 to 4, but the status field accepts any Int.
         */
        const val STATUS_RUNNING = 2
        const val STATUS_FINISHED = 3
        const val STATUS_FAILED = 4
    }
}
