package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** A background update's download of an applet: the applet is recorded with its new package. */
class AppletUpdateCallback(
    private val appId: String,
    private val updater: AppletPathUpdaterWithFramework
) : FinSimpleCallback<String>() {
    /**
     * The applet is recorded with the path the download returns.
     */
    override fun onSuccess(result: String) = updater(result)

    override fun onError(code: Int, error: String?) {
        FLog.e("FinStoreImpl", "update $appId failed: $code $error")
    }
}

/** A background update's download of one package: the applet is recorded once all its packages are in. */
class PackageUpdateCallback(
    private val pkg: Package,
    private val store: FinStoreImpl,
    private val frameworkVersion: Ref.ObjectRef<String>,
    private val finApplet: FinApplet,
    private val appId: String,
    private val finishedCount: Ref.IntRef,
    private val updater: AppletPathUpdaterWithFramework
) : FinSimpleCallback<String>() {
    override fun onSuccess(result: String) {
        // Package callbacks may finish on different threads, so the shared count is raised under a
        // lock.
        val finished = synchronized(finishedCount) { ++finishedCount.element }
        // Only the call that completes the last package records the applet, using the folder of
        // its own file.
        if (finished == finApplet.packages.size) {
            updater(File(result).parent.orEmpty())
        }
    }

    override fun onError(code: Int, error: String?) {
        // A failed package is only logged; the count never reaches the total, so the applet is not
        // recorded.
        FLog.e("FinStoreImpl", "update $appId package ${pkg.name} failed: $code $error")
    }
}

/** A batch download of an applet: the applet is recorded and the result reported. */
class AppletDownloadCallback(
    private val appId: String,
    private val updater: AppletPathUpdater,
    private val result: (AppletDownLoadInfo) -> Unit
) : FinSimpleCallback<String>() {
    /**
     * Both success and failure report a result, so the batch is always answered for this applet.
     */
    override fun onSuccess(path: String) {
        updater(path)
        result(AppletDownLoadInfo(appId, true, true))
    }

    override fun onError(code: Int, error: String?) {
        FLog.e("FinStoreImpl", "download $appId failed: $code $error")
        result(AppletDownLoadInfo(appId, false, true))
    }
}

/** A batch download of an applet's main package: the applet is recorded, and the waiting check released. */
class PackageDownloadCallback(
    private val pkg: Package,
    private val store: FinStoreImpl,
    private val frameworkVersion: Ref.ObjectRef<String>,
    private val finApplet: FinApplet,
    private val appId: String,
    private val updater: AppletPathUpdater,
    private val latch: CountDownLatch,
    private val hasError: AtomicBoolean
) : FinSimpleCallback<String>() {
    override fun onSuccess(path: String) {
        // The applet is recorded with the folder that holds the package.
        updater(File(path).parent.orEmpty())
        latch.countDown()
    }

    override fun onError(code: Int, error: String?) {
        FLog.e("FinStoreImpl", "download $appId package ${pkg.name} failed: $code $error")
        // The error is flagged before the latch is released, so the waiting thread sees it.
        hasError.set(true)
        // Released on failure too, so the waiting check never hangs on this package.
        latch.countDown()
    }
}
