package com.syvonix.lib.applet.modules.ext

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A cached pool makes a thread when none is idle and reuses idle ones, so tasks never wait in a
 * queue.
 */
private val threadPool: ExecutorService = Executors.newCachedThreadPool()

/** Runs block on the SDK's thread pool. */
fun runOnThreadPool(block: () -> Unit) {
    threadPool.execute(block)
}

/** The receiver of a [doAsync] task: a weak reference to the object that started it. */
class AsyncContext<T>(val weakRef: WeakReference<T>)

/** Runs task on the SDK's thread pool with this object as its context. */
fun <T> T.doAsync(task: AsyncContext<T>.() -> Unit) {
    /**
     * The task reaches its starter only through a weak reference, so a pending task does not keep
     * it alive; weakRef.get() may be null.
     */
    val context = AsyncContext(WeakReference(this))
    runOnThreadPool { context.task() }
}
