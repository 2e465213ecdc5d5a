/*
 * Records, per store, framework version and appId, which applet build was unpacked, as a JSON file
 * read and written with the shared gson instance.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.modules.common.gson
import java.io.File

/** Which build of an applet was unpacked for a framework version. */
class UnzippedInfo(val appType: String?, val appFtpkgSha256: String?)

object UnzipUtils {
    /**
     * The path is unzipped/<frameworkVersion>/<appId>.json under the store directory; a null
     * version becomes the folder name "null".
     */
    private fun file(context: Context, storeName: String, frameworkVersion: String?, appId: String) =
        File(StorageUtil.getStoreDir(context, storeName), "unzipped/$frameworkVersion/$appId.json")

    @JvmStatic
    fun getUnzippedInfo(context: Context, storeName: String, frameworkVersion: String?, appId: String): UnzippedInfo? =
        file(context, storeName, frameworkVersion, appId).takeIf { it.isFile }
            ?.let { gson.fromJson(it.readText(), UnzippedInfo::class.java) }

    @JvmStatic
    fun saveUnzippedInfo(context: Context, storeName: String, frameworkVersion: String?, appId: String, info: UnzippedInfo) {
        file(context, storeName, frameworkVersion, appId).apply {
            // The folders are created first; writeText replaces any earlier record.
            parentFile?.mkdirs()
            writeText(gson.toJson(info))
        }
    }
}
