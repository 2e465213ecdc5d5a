/*
 * Downloads an applet's whole package, or one of its packages, over OkHttp into a folder keyed by
 * store, applet, type, version and md5. A non-empty stream-package url takes precedence over the
 * zip url, and it also decides the file suffix and which digest is checked. The single download
 * routine streams the bytes to disk while it hashes them and reports progress. It ends with
 * exactly one onError or onSuccess call.
 */
package com.syvonix.lib.applet.sync

import android.app.Application
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.addAuthHeaders
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.FinHttpManagerClientDefault
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Downloads an applet's package (a zip checked by md5, or a stream package checked by sha256), or one
 * of its packages, into the applet's folder; the callback hears the bytes written, then gets the file's path.
 */
class FinAppDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {
    /**
     * Created on the first download and then reused for every later one.
     */
    private val client by lazy { FinHttpManagerClientDefault() }

    fun downloadApplet(isBackground: Boolean, finApplet: FinApplet, frameworkVersion: String, callback: FinSimpleCallback<String>) {
        // The stream package is chosen whenever the store gave a ftpkgUrl, even if url is also
        // set.
        val isStream = finApplet.ftpkgUrl.isNotEmpty()
        val name = if (isStream) finApplet.id + StorageUtil.STREAMPACKAGE_FILE_SUFFIX else FileUtil.getAppletFileName(finApplet.id)
        download(
            if (isStream) finApplet.ftpkgUrl else finApplet.url.orEmpty(),
            File(appletDir(finApplet), name),
            if (isStream) finApplet.ftpkgSha256 else finApplet.fileMd5,
            isStream, callback
        )
    }

    /**
     * Same choice between stream and zip as for the whole applet, but the file goes to a packages
     * subfolder and is named after pkg.name.
     */
    fun downloadPackage(
        isBackground: Boolean, frameworkVersion: String, finApplet: FinApplet, pkg: Package, callback: FinSimpleCallback<String>
    ) {
        val isStream = !pkg.ftpkgUrl.isNullOrEmpty()
        val dir = File(appletDir(finApplet), FileUtil.getPackagesDirName())
        // pkg.name "sub" without a stream url becomes "sub.zip" in the packages folder.
        download(
            if (isStream) pkg.ftpkgUrl.orEmpty() else pkg.url.orEmpty(),
            File(dir, pkg.name + if (isStream) StorageUtil.STREAMPACKAGE_FILE_SUFFIX else ".zip"),
            if (isStream) pkg.ftpkgSha256 else pkg.fileMd5,
            isStream, callback
        )
    }

    /**
     * The path depends on version and fileMd5, so a new version or md5 gets its own folder instead
     * of overwriting the old one.
     */
    private fun appletDir(finApplet: FinApplet) = File(
        StorageUtil.getAppletDirPath(
            application, finStoreConfig.storeName, finApplet.id, finApplet.appletType, finApplet.version, finApplet.fileMd5
        )
    )

    /** Saves url to file and checks it against checksum (sha256 for a stream package, md5 otherwise). */
    private fun download(url: String, file: File, checksum: String?, isStream: Boolean, callback: FinSimpleCallback<String>) {
        // Relative urls are resolved against the store's apiServer, so "/f/a.zip" becomes
        // apiServer + "/f/a.zip".
        val fullUrl = if (URLUtil.isNetworkUrl(url)) url else finStoreConfig.apiServer + url
        val failed = application.getLocalResString(R.string.fin_applet_error_code_download_applet_failed)
        // The builder throws IllegalArgumentException for a malformed url, and that is reported at
        // once, on the caller's thread.
        val request = try {
            Request.Builder().url(fullUrl)
                .addAuthHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType).build()
        } catch (e: IllegalArgumentException) {
            callback.onError(13001, failed)
            return
        }
        // The callbacks below run on OkHttp's worker thread, so the callback hears progress and
        // the result off the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.e(TAG, "download $fullUrl", e)
                callback.onError(13001, failed)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()
                // Any status but 200 counts as a failure, and the response is closed here because
                // it is not read.
                if (response.code() != 200 || body == null) {
                    response.close()
                    callback.onError(13001, failed)
                    return
                }
                file.parentFile?.mkdirs()
                // The digest matches the checksum kind passed in: SHA-256 for a stream package,
                // MD5 for a zip.
                val digest = MessageDigest.getInstance(if (isStream) "SHA-256" else "MD5")
                // contentLength is -1 when the server does not send a length, and then no progress
                // is reported.
                val total = body.contentLength()
                var written = 0L
                try {
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            var count: Int
                            // The digest is updated in the same pass as the write, so the file is
                            // never read back to check it.
                            while (input.read(buffer).also { count = it } >= 0) {
                                digest.update(buffer, 0, count)
                                output.write(buffer, 0, count)
                                written += count
                                // With 20000 bytes in total, the first 8192-byte read reports
                                // {"totalLen":20000,"writtenLen":8192}.
                                if (total > 0) callback.onProgress(PROGRESS_DOWNLOADING,
                                    JSONObject().put("totalLen", total).put("writtenLen", written).toString())
                            }
                        }
                    }
                } catch (e: IOException) {
                    // A partial file is removed so that a truncated package is not left behind.
                    file.delete()
                    callback.onError(13001, failed)
                    return
                }
                val actual = FileUtil.byteArrayToHexStr(digest.digest())
                // An empty or null checksum skips the check; otherwise the hex digests are
                // compared without regard to case.
                if (!checksum.isNullOrEmpty() && !checksum.equals(actual, ignoreCase = true)) {
                    FLog.e(TAG, "download $fullUrl checksum $actual, expected $checksum")
                    file.delete()
                    // A checksum mismatch uses 13002 and a transport failure uses 13001, so
                    // callers can tell them apart.
                    callback.onError(13002, application.getLocalResString(R.string.fin_applet_applet_md5_failed))
                    return
                }
                callback.onSuccess(file.absolutePath)
            }
        })
    }

    private companion object {
        const val TAG = "FinAppDownloader"
        /**
         * The status code handed to onProgress with each progress JSON.
         */
        const val PROGRESS_DOWNLOADING = 0x66
    }
}
