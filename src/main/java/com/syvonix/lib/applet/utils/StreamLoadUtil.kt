package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.main.host.Host
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * The files of a stream-loaded framework or applet (one kept as a stream package), served to the
 * WebView from its package as they are asked for.
 */
object StreamLoadUtil {
    /** The applet's framework is installed as a stream package. */
    @JvmStatic
    fun isFrameworkStreamLoad(info: FinAppInfo, context: Context): Boolean =
        StorageUtil.getStreamFrameworkFile(context, info.finStoreConfig.storeName, info.frameworkVersion.orEmpty()).length() > 0

    /** The framework file that url names, from the framework's stream package; null when it has none. */
    @JvmStatic
    fun loadFrameworkResource(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? {
        // The part of the url after the framework directory, without its query, is the entry's
        // name in the package.
        val path = url.substringAfter(appConfig.getFrameworkDir(context).absolutePath + "/").substringBefore('?')
        // The entry is read wholly into memory so the zip is closed before the response is handed
        // back.
        val bytes = ZipFile(appConfig.getStreamLoadFrameworkFile(context)).use { zip ->
            zip.getEntry(path)?.let { zip.getInputStream(it).use { input -> input.readBytes() } }
        } ?: return null
        return response(path, bytes.inputStream())
    }

    /** The applet file that url names, taken from the applet's stream package when its source lacks it. */
    @JvmStatic
    fun loadAppletResource(host: Host, url: String, appConfig: AppConfig): WebResourceResponse? {
        val path = url.substringAfter(appConfig.getMiniAppSourcePath(host.activity) + "/").substringBefore('?')
        val file = loadFile(host, path)
        return if (file.isFile) response(path, file.inputStream()) else null
    }

    /** The applet's file at path in its source, taken from its stream package first when it is not there. */
    @JvmStatic
    fun loadFile(host: Host, path: String): File {
        val file = File(host.appConfig.getMiniAppSourcePath(host.activity), path)
        val streamPackage = host.appContext().packageManager.ftpkgFile()
        // A file already in the source is used as it is; with no stream package the missing file
        // is returned and the caller finds it is not a file.
        if (file.isFile || !streamPackage.isFile) return file
        val zip = File.createTempFile("stream", ".zip", host.activity.cacheDir)
        try {
            // The stream package is first turned into a temporary zip, which the finally block
            // deletes whether or not extraction worked.
            SdkCoreHolder.getSdkCoreManager().makeDecompress(streamPackage.absolutePath, zip.absolutePath)
            ZipFile(zip).use { z ->
                z.getEntry(path)?.let { entry ->
                    file.parentFile?.mkdirs()
                    // Only the asked-for entry is extracted; later calls find it in the source and
                    // skip the package.
                    z.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            }
        } finally {
            zip.delete()
        }
        return file
    }

    private fun response(path: String, data: InputStream) = WebResourceResponse(FileUtil.getMimeType(path), "UTF-8", data)
}
