/*
 * Tracks a host's applet load and gives it access to installed applets and their files.
 * LoadDelegate sets the load flags here as it works: onLoadError leaves them loaded but failed, a
 * finished load leaves them loaded and succeeded, and resumeLoad reads them to decide whether to
 * start again. AppletRepository reads installed applet records from the store.
 * AppletPackageManager derives the applet's directory from that record, and downloads and unpacks
 * deferred subpackages through the store's downloader. A marker file records each finished unpack,
 * so a repeat request returns at once.
 */
package com.syvonix.lib.applet.main.controller

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.internal.pkg.task.PackageDownloadTask
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.SubpackageUtils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtil
import android.content.Context
import java.io.File

/**
 * The load state of a host's applet, with the repository and the load delegate it loads through.
 */
class AppletController(private val host: Host) {
    private val repository = AppletRepository(host.activity)
    private val loadDelegate = LoadDelegate(host, this)

    var isLoading = false
        private set
    var isLoaded = false
        private set
    var isLoadSucceeded = false
        private set
    var isLoadFromCache = false
        private set

    fun appletRepository() = repository

    fun loadDelegate() = loadDelegate

    /**
     * A pair of (true, false) means the load ended in failure, and resumeLoad will then load again
     * if nothing is loading.
     */
    fun setLoadState(loaded: Boolean, succeeded: Boolean) {
        isLoaded = loaded
        isLoadSucceeded = succeeded
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    fun setLoadFromCache(fromCache: Boolean) {
        isLoadFromCache = fromCache
    }

    /** Takes a new start of the same host; true when it asks for another applet or build than the loaded one. */
    fun updateAppInfo(finAppInfo: FinAppInfo): Boolean {
        val old = host.finAppInfo
        // The new start params are copied even when false is returned; for example, the same appId
        // and appType without isForceUpdate yields false, yet the new params still apply.
        val changed = old.appId != finAppInfo.appId || old.appType != finAppInfo.appType || finAppInfo.isForceUpdate
        old.startParams = finAppInfo.startParams
        return changed
    }
}

/** The installed applets, as the store recorded them. */
class AppletRepository(private val context: Context) {
    fun getApplet(appId: String, appType: String?): FinApplet? =
        StoreManager.getInstance(context, false).appletStore().getApplet(appId, FinAppletType.parse(appType))
}

/** The host's applet's installed package files, and its WebViews. */
class AppContext(private val host: Host) {
    val packageManager = AppletPackageManager(host)
    val webViewManager = WebViewManager(host)
}

class WebViewManager(private val host: Host) {
    /** A new WebView for the applet's page or game. */
    fun obtainWebView(finAppInfo: FinAppInfo): FinPageWebView {
        FLog.d("WebViewManager", "a WebView for ${finAppInfo.appId}")
        // Each call makes a fresh WebView on the host's activity; none are pooled or reused.
        return FinPageWebView(host.activity)
    }
}

class AppletPackageManager(private val host: Host) {
    private fun appletDir(): File {
        val info = host.finAppInfo
        // When the store has no record, the path falls back to the info's appType, with a null
        // version and md5.
        val applet = host.controller().appletRepository().getApplet(info.appId, info.appType)
        return File(
            StorageUtil.getAppletDirPath(
                host.activity, info.finStoreConfig.storeName, info.appId, applet?.appletType ?: info.appType,
                applet?.version, applet?.fileMd5
            )
        )
    }

    /** The applet's stream package. */
    fun ftpkgFile(): File = File(appletDir(), host.appId + StorageUtil.STREAMPACKAGE_FILE_SUFFIX)

    /** One package of an applet split into packages. */
    fun packageFile(name: String): File = File(File(appletDir(), FileUtil.getPackagesDirName()), "$name.zip")

    /**
     * Loads the subpackage name, which the store left for later: downloads it from the store (its
     * progress told as `{"totalLen", "writtenLen"}`) and unpacks it into the applet's source, once;
     * callback gets its folder.
     */
    fun loadSubpackage(name: String, callback: FinCallback<File>): PackageDownloadTask {
        // The id is the name's hash, the same task id that FontLoader gives the game for this
        // module.
        val task = PackageDownloadTask(PackageDownloadTask.STATUS_RUNNING, name.hashCode())
        val info = host.finAppInfo
        val applet = host.controller().appletRepository().getApplet(info.appId, info.appType)
        val pkg = applet?.packages?.find { it.name == name }
        val store = FinAppClient.getFinStore(info.finStoreConfig)
        // A failed task with code -1 comes back at once if the applet record, its package entry or
        // the store is missing.
        if (applet == null || pkg == null || store == null) {
            task.status = PackageDownloadTask.STATUS_FAILED
            callback.onError(-1, "no subpackage $name")
            return task
        }
        val dir = StorageUtil.getPackageDir(StorageUtil.getAppletSourceDir(applet.path), pkg)
        // The marker is created only after a successful unzip, so a second call for the same name
        // finds it and returns FINISHED without downloading.
        val marker = File(dir, SubpackageUtils.getMarkerFileName(pkg))
        if (marker.isFile) {
            task.status = PackageDownloadTask.STATUS_FINISHED
            callback.onSuccess(dir)
            return task
        }
        store.finAppDownloader.downloadPackage(false, applet.frameworkVersion.orEmpty(), applet, pkg, object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                var failure: String? = null
                // failure is read as soon as unzip returns, so only a failure the listener reports
                // before then marks the task failed.
                ZipUtil.unzip(result, dir.absolutePath, callback = object : UnzipListener {
                    override fun onFailure(message: String) {
                        failure = message
                    }

                    override fun onSuccess() {
                        marker.createNewFile()
                    }
                })
                // The status is set before the callback runs, so the callback already sees the
                // final state.
                task.status = if (failure == null) PackageDownloadTask.STATUS_FINISHED else PackageDownloadTask.STATUS_FAILED
                // An unzip failure is reported with 13016, the code LoadDelegate also uses when
                // unpacking fails.
                failure?.let { callback.onError(13016, it) } ?: callback.onSuccess(dir)
            }

            override fun onError(code: Int, error: String?) {
                task.status = PackageDownloadTask.STATUS_FAILED
                callback.onError(code, error)
            }

            override fun onProgress(status: Int, info: String?) = callback.onProgress(status, info)
        })
        // The returned task stays RUNNING while the download is under way, and the callbacks above
        // change its status.
        return task
    }
}
