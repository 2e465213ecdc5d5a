package com.syvonix.lib.applet.net.download

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import okhttp3.Request

/** A download; downloads with the same key are one transfer. */
class DownloadTask<T>(val key: String, val request: Request, val callback: FinSimpleCallback<T>)

/**
 * Runs each download once per key: a task enqueued while another with its key is running waits for
 * that transfer's result.
 */
object DownloadManager {
    /**
     * Key to the tasks waiting on that key's transfer. The first task is the one whose block
     * started it. Every access holds this map's lock.
     */
    private val running = HashMap<String, MutableList<DownloadTask<*>>>()

    /** Runs block to start the transfer unless one with the task's key is already running. */
    fun enqueue(task: DownloadTask<*>, block: () -> Unit) {
        synchronized(running) {
            // A transfer for this key is already running, so the task only joins its list and
            // block is not run.
            running[task.key]?.let {
                it.add(task)
                return
            }
            running[task.key] = mutableListOf(task)
        }
        // Runs outside the lock, so starting a slow transfer does not hold up enqueues for other
        // keys.
        block()
    }

    fun <T> notifySuccess(task: DownloadTask<T>, result: T?) {
        // Callbacks run on the notifying thread, outside the lock, once for each task that waited
        // on the key.
        finish(task).forEach {
            @Suppress("UNCHECKED_CAST")
            (it as DownloadTask<T>).callback.onSuccess(result)
        }
    }

    fun notifyError(code: Int, msg: String, task: DownloadTask<*>) {
        finish(task).forEach { it.callback.onError(code, msg) }
    }

    private fun finish(task: DownloadTask<*>): List<DownloadTask<*>> =
        synchronized(running) { running.remove(task.key) } ?: listOf(task)
}
