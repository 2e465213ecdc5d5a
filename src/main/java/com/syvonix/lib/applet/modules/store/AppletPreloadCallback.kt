package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import java.io.File

/**
 * Preloads an applet once what it needs is at hand, in one of two roles:
 * - the offline zip unpacked into targetDirPath (its `applet.json`, the store's info of the applet,
 *   and its package `<appletZipName>.zip`): the package is copied into the store and installed;
 * - the framework loaded for an applet of a batch update: the applet is updated if it changed.
 */
class AppletPreloadCallback private constructor(
    private val offline: Offline?,
    private val update: Pair<FinApplet, GrayAppletBatchProcessor>?
) : UnzipListener, (FrameworkInfo) -> Unit {

    /**
     * What the offline role needs; null in the update role.
     */
    private class Offline(
        val store: FinStoreImpl, val targetDirPath: String, val frameworkInfo: FrameworkInfo, val appletType: String,
        val appId: String, val context: Context, val appletZipName: String, val callback: FinCallback<String>
    )

    constructor(
        store: FinStoreImpl, targetDirPath: String, frameworkInfo: FrameworkInfo, appletType: String, appId: String,
        context: Context, appletZipName: String, callback: FinCallback<String>
    ) : this(Offline(store, targetDirPath, frameworkInfo, appletType, appId, context, appletZipName, callback), null)

    /**
     * The update role, used as the (FrameworkInfo) -> Unit callback of a framework load.
     */
    constructor(applet: FinApplet, processor: GrayAppletBatchProcessor) : this(null, applet to processor)

    override fun onFailure(message: String) {
        /**
         * Only the offline role reports unzip failures; in the update role this does nothing.
         */
        offline?.callback?.onError(13016, message)
    }

    /**
     * Only valid in the offline role: offline!! throws a NullPointerException in the update role.
     */
    override fun onSuccess() = with(offline!!) {
        val infoFile = File(targetDirPath, "applet.json")
        val packageFile = File(targetDirPath, "$appletZipName.zip")
        // Both files are checked before anything is copied or deleted.
        if (!infoFile.isFile || !packageFile.isFile) {
            callback.onError(11011, context.getLocalResString(R.string.fin_applet_error_code_preload_app_file_not_exist))
            return
        }
        // The store's info is overridden with what this preload knows, and the last-used time is
        // set to now.
        val applet = gson.fromJson(infoFile.readText(), FinApplet::class.java).also {
            it.id = appId
            it.appletType = appletType
            it.apiUrl = store.finStoreConfig.apiServer
            it.frameworkVersion = frameworkInfo.version
            it.frameworkInfo = frameworkInfo
            it.timeLastUsed = System.currentTimeMillis()
            // An MD5 given in applet.json is kept; otherwise it is computed from the package.
            it.fileMd5 = it.fileMd5 ?: FileUtil.getFileMd5(packageFile)
        }
        // applet.version and applet.fileMd5 are read after the overrides above.
        val appletDir = StorageUtil.getAppletDirPath(
            context, store.finStoreConfig.storeName, appId, appletType, applet.version, applet.fileMd5
        )
        val zipPath = FileUtil.joinPath(appletDir, FileUtil.getAppletFileName(appId))
        FileUtil.copyFile(packageFile.absolutePath, zipPath)
        // The unpacked offline folder is deleted after the package is copied out of it; only the
        // copy is unzipped.
        FileUtil.deleteFile(targetDirPath)
        AppletUnzipperStep(
            AppletUnzipper(store, context, appId, FileUtil.joinPath(appletDir, "source"), callback), applet
        ).unzip(zipPath)
    }

    override fun invoke(frameworkInfo: FrameworkInfo) {
        // Only valid in the update role: update!! throws a NullPointerException in the offline
        // role.
        val (applet, processor) = update!!
        processor.runner.store.updateAppletIfNeeded(applet, frameworkInfo)
    }
}

/** A framework that failed to load for a batch update leaves its applet as it is. */
object PreloadFailureHandler : (String, Int) -> Unit {
    override fun invoke(errorMsg: String, errorCode: Int) {
        FLog.e("FinStoreImpl", "preload framework failed: $errorCode $errorMsg")
    }
}
