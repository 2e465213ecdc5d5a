package com.syvonix.lib.applet.framework

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtil
import java.io.File

/**
 * A store's installed framework: its archives, the unpacked versions, the info of the current one.
 */
object FrameworkUtil {

    fun prepareFrameworkDownload(context: Context, storeName: String, version: String) {
        // Only the parent of the version folder is made here.
        StorageUtil.getFrameworkArchiveDir(context, storeName).mkdirs()
        StorageUtil.getFrameworkDir(context, storeName, version).parentFile?.mkdirs()
    }

    /** Archives are named `<version>_<sequence>.zip` (beside them lie their `.lock` files). */
    fun matchesVersion(fileName: String, version: String): Boolean = fileName.startsWith("${version}_") && fileName.endsWith(".zip")

    /** Records version as the store's current framework, with the md5 of its archive when there is one. */
    fun onFrameworkDownloaded(context: Context, storeName: String, version: String, archiveMd5: String?) {
        val current = File(StorageUtil.getStoreDir(context, storeName), "framework/current")
        current.parentFile?.mkdirs()
        // The version goes on the first line and the md5 on the second; with no md5 the file holds
        // only the version. Each call overwrites it.
        current.writeText(listOfNotNull(version, archiveMd5).joinToString("\n"))
    }

    fun saveFrameworkInfo(context: Context, storeName: String, frameworkInfo: FrameworkInfo) {
        // When no info file can be named, nothing is saved.
        StorageUtil.getFrameworkInfoFile(context, storeName)?.apply {
            parentFile?.mkdirs()
            writeText(gson.toJson(frameworkInfo))
        }
    }

    /** Unpacks the framework archive into its version's folder and makes it the current framework. */
    fun unzipFramework(context: Context, config: FinStoreConfig, file: File, frameworkInfo: FrameworkInfo): Boolean {
        val storeName = config.storeName
        val dir = StorageUtil.getFrameworkDir(context, storeName, frameworkInfo.version)
        var unzipped = false
        // unzipped is read right after this call, so this relies on the listener being called
        // before unzip returns.
        ZipUtil.unzip(file.absolutePath, dir.absolutePath, frameworkInfo.password, object : UnzipListener {
            override fun onFailure(message: String) {
                FLog.e("FrameworkUtil", "unzipFramework $message")
                // Removes the partial folder so that no half-unpacked version is left behind.
                FileUtil.deleteFile(dir.absolutePath)
            }

            override fun onSuccess() {
                unzipped = true
            }
        })
        if (unzipped) {
            // The version becomes current only on success, so a failed unzip leaves the previous
            // framework current.
            onFrameworkDownloaded(context, storeName, frameworkInfo.version, FileUtil.getFileMd5(file))
            saveFrameworkInfo(context, storeName, frameworkInfo)
        }
        return unzipped
    }
}
