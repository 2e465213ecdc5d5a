package com.syvonix.lib.applet.main.controller

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.runOnThreadPool
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.streamload.config.StreamLoadConfig
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.UnzippedInfo
import com.syvonix.lib.applet.utils.UnzipUtils
import com.syvonix.lib.applet.utils.ZipUtil
import java.io.File

/**
 * Loads a host's applet: from the store (checked, downloaded and installed), or from its installed
 * copy, which is unpacked with its framework in place before the host is told it is loaded.
 */
class LoadDelegate(private val host: Host, private val controller: AppletController) {
    /**
     * Results reach the callbacks on the main thread, whatever thread the store answers on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var callback: FinAppletEventCallback? = null
    /**
     * Only a successful end checks this; failures are still reported.
     */
    private var cancelled = false

    /** Checks the applet with its store (the licence check); [next] runs only when the check passes. */
    fun check(callback: FinAppletEventCallback, next: (FinStore) -> Unit) {
        this.callback = callback
        // Each new load clears an earlier cancel.
        cancelled = false
        val info = host.finAppInfo
        val store = FinAppClient.getFinStore(info.finStoreConfig)
            ?: return onLoadError(Error(10002, "", "no store for ${info.finStoreConfig.apiServer}"), false)
        // Loading is set only once a store exists.
        controller.setLoading(true)
        store.checkApplet(host.activity, info.appId, info.appId, info.sequence, info.appType.orEmpty(),
            R.string.fin_applet_error_code_get_applets_info_failed) { passed ->
            // A refusal reaches the host through FinAppClient.finAppManager, with its code.
            if (passed) next(store)
        }
    }

    /** Checks the applet with its store, then downloads and installs it and loads it. */
    fun loadNormal(callback: FinAppletEventCallback) {
        val info = host.finAppInfo
        check(callback) { store ->
            store.downloadApplets(host.activity, listOf(info.appId), true, object : FinSimpleCallback<List<AppletDownLoadInfo>>() {
                override fun onSuccess(result: List<AppletDownLoadInfo>) {
                    val applet = controller.appletRepository().getApplet(info.appId, info.appType)
                    // A download reported as successful still needs the applet in the store
                    // afterwards, or the load fails.
                    if (result.any { it.success } && applet != null) {
                        loadFromCache(applet, callback)
                    } else {
                        onLoadError(Error(12005, "", host.activity.getString(R.string.fin_applet_error_code_get_applets_info_failed)), true)
                    }
                }

                override fun onError(code: Int, error: String?) = onLoadError(Error(code, "", error.orEmpty()), true)
            })
        }
    }

    /** The store decides by its config whether its answers come encrypted, so this loads as [loadNormal]. */
    fun loadCrypt(callback: FinAppletEventCallback) = loadNormal(callback)

    /** Loads as [loadNormal]: the store's check comes first on every path. */
    fun loadDirect(callback: FinAppletEventCallback) = loadNormal(callback)

    fun onLoadError(error: Error, report: Boolean) {
        controller.setLoading(false)
        controller.setLoadState(true, false)
        val info = host.finAppInfo
        // Only the failures of release builds go to the recorder.
        if (report && info.appType == "release") {
            eventRecorder.recordLoadFailEvent(info.appId, "", info.sequence, false, "", "",
                info.finStoreConfig.apiServer, error.message, System.currentTimeMillis())
        }
        // Before any load has set a callback, the host itself hears the failure.
        mainHandler.post { (callback ?: host).onAppletLoadFail(error) }
    }

    /** Loads the installed applet: its framework is fetched if missing, its package unpacked if not yet. */
    fun loadFromCache(applet: FinApplet, callback: FinAppletEventCallback) {
        this.callback = callback
        cancelled = false
        controller.setLoading(true)
        val info = host.finAppInfo
        // The start info takes the installed applet's title, icon and version before it loads.
        info.appTitle = applet.name
        info.appAvatar = applet.icon
        info.appVersion = applet.version
        val frameworkVersion = applet.frameworkVersion.orEmpty()
        // An installed framework is used as it is; otherwise the store fetches it first.
        if (StorageUtil.isFrameworkExists(host.activity, info.finStoreConfig.storeName, frameworkVersion)) {
            // Unpacking runs off the main thread.
            runOnThreadPool { unpackAndLoad(applet, frameworkVersion) }
            return
        }
        val store = FinAppClient.getFinStore(info.finStoreConfig)
            ?: return onLoadError(Error(10002, "", "no store for ${info.finStoreConfig.apiServer}"), false)
        // The fetched framework's own version is the one recorded and loaded.
        store.frameworkManager.loadFramework(applet, info.finStoreConfig, false, applet.extraData,
            { framework: FrameworkInfo -> unpackAndLoad(applet, framework.version) },
            { msg, code -> onLoadError(Error(code, "", msg), true) })
    }

    private fun unpackAndLoad(applet: FinApplet, frameworkVersion: String) {
        val info = host.finAppInfo
        val sourceDir = StorageUtil.getAppletSourceDir(applet.path)
        // An app.json in the source folder means the package was unpacked already, so it is not
        // unpacked again.
        val error = if (File(sourceDir, "app.json").isFile) null else unpack(applet, sourceDir)
        if (error != null) {
            // A half-unpacked folder is removed, so a later load cannot find its app.json and skip
            // the unpack.
            FileUtil.deleteFile(sourceDir.absolutePath)
            return onLoadError(Error(13016, "", error), true)
        }
        UnzipUtils.saveUnzippedInfo(host.activity, info.finStoreConfig.storeName, frameworkVersion, info.appId,
            UnzippedInfo(applet.appletType, applet.ftpkgSha256))
        // Stream loading is on only for an applet installed as a stream package.
        StreamLoadConfig.setEnabled(info.appId, applet.path.endsWith(StorageUtil.STREAMPACKAGE_FILE_SUFFIX))
        val appConfig = AppConfig(info.appId, info.finStoreConfig.storeName, frameworkVersion, sourceDir)
        mainHandler.post {
            // A load cancelled meanwhile is not reported as loaded.
            if (cancelled) return@post
            controller.setLoading(false)
            controller.setLoadState(true, true)
            callback?.onAppletLoaded(appConfig)
        }
    }

    /** Unpacks the applet's package (a zip or a stream package) or each of its packages; null when done. */
    private fun unpack(applet: FinApplet, sourceDir: File): String? {
        val zips = if (applet.packages.isEmpty()) {
            // A single-package applet unpacks into the source folder itself.
            listOf(applet.path to sourceDir)
        } else {
            // Subpackages the store left for later are not there yet: they are unpacked as they are loaded.
            applet.packages.map { FileUtil.joinPath(applet.path, "${it.name}.zip") to StorageUtil.getPackageDir(sourceDir, it) }
                .filter { File(it.first).isFile }
        }
        for ((path, dir) in zips) {
            var zip = path
            // A stream package is first turned into a temporary zip beside it.
            if (path.endsWith(StorageUtil.STREAMPACKAGE_FILE_SUFFIX)) {
                zip = "$path.zip"
                SdkCoreHolder.getSdkCoreManager().makeDecompress(path, zip)
            }
            var failure: String? = null
            ZipUtil.unzip(zip, dir.absolutePath, callback = object : UnzipListener {
                override fun onFailure(message: String) {
                    failure = message
                }

                override fun onSuccess() {}
            })
            // The temporary zip is deleted whether the unpack failed or not.
            if (zip != path) File(zip).delete()
            // The first failure stops the loop; the packages after it are left unpacked.
            if (failure != null) return failure
        }
        return null
    }

    /** A started host is never recreated for a new start; it resumes instead. */
    fun shouldRecreateHost(): Boolean = false

    /** Loads the applet again unless it is loaded or loading. */
    fun resumeLoad() {
        if (!controller.isLoading && !controller.isLoadSucceeded) {
            // Only a load begun before is retried, and the retry goes through the store's check
            // again.
            callback?.let { loadNormal(it) }
        }
    }

    fun cancel() {
        // The store's requests go on; only the result is held back.
        cancelled = true
        FLog.d("LoadDelegate", "load of ${host.appId} cancelled")
    }
}
