/*
 * Downloads a J2V8 native library zip that matches the device CPU ABI, then installs it. download
 * builds the URL, enqueues an OkHttp call and streams the response body into a j2v8Downloading
 * file. Only a successful response with a body goes on to installDownloaded, which renames the
 * file to j2v8Downloaded and unzips it into the J2V8 lib path. Network, write and unzip failures
 * are only logged, and no result reaches the caller.
 */
package com.syvonix.lib.applet.service.j2v8.downloader

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.AppPathUtils
import com.syvonix.lib.applet.utils.CpuAbiUtils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.BufferedSink
import okio.Okio
import okio.Sink
import java.io.File
import java.io.IOException

/**
 * J2V8 so 包下载器。
 *
 * 负责按 CPU ABI 从 CDN（设置 fin_sdk_cdn_url）下载 j2v8 so 压缩包，保存后解压到 so 目录。
 */
class J2V8Downloader(private val appContext: Context) {

    /**
     * 根据当前 CPU ABI 构造下载 URL，未知 ABI 时使用 arm64-v8a。
     *
     * @return 下载地址
     */
    private fun buildDownloadUrl(): String {
        val abiName = CpuAbiUtils.getCpuAbi()
        // Only three ABIs are matched by name; any other value, arm64-v8a included, maps to
        // arm64-v8a.zip.
        val fileName = when (abiName) {
            "x86_64" -> "x86_64.zip"
            "x86" -> "x86.zip"
            "armeabi-v7a" -> "armeabi-v7a.zip"
            else -> "arm64-v8a.zip"
        }
        // For example, on x86 the URL is the fin_sdk_cdn_url string followed by
        // "/sdk/j2v8/x86.zip".
        return "${appContext.getString(R.string.fin_sdk_cdn_url)}/sdk/j2v8/$fileName"
    }

    /**
     * 异步下载 j2v8 so 包。
     *
     * 下载完成后保存到 [AppPathUtils.getJ2V8DownloadPath] 下的 j2v8Downloading 文件，
     * 成功后调用 [installDownloaded] 解压安装。
     */
    fun download() {
        val url = buildDownloadUrl()
        val request = Request.Builder().url(url).build()
        // enqueue is asynchronous, so download returns at once. The callbacks, and therefore
        // installDownloaded, run on an OkHttp thread.
        FinHttpManager.getInstance().okhttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The failure is only logged, and there is no retry.
                FLog.e(TAG, "J2V8 download failed")
            }

            override fun onResponse(call: Call, response: Response) {
                val path = AppPathUtils.getJ2V8DownloadPath(appContext)
                val sourceDir = File(path)
                if (!sourceDir.exists()) {
                    sourceDir.mkdirs()
                }
                val downloadingFile = File(path, "j2v8Downloading")
                var success = false
                var sink: BufferedSink? = null
                try {
                    // A leftover file from an earlier attempt is removed so the write starts from
                    // an empty file.
                    if (downloadingFile.exists()) {
                        downloadingFile.delete()
                    }
                    val fileSink: Sink = Okio.sink(downloadingFile)
                    sink = Okio.buffer(fileSink)
                    val body: ResponseBody? = response.body()
                    // With a null body the file stays empty and success stays false.
                    if (body != null) {
                        val bodySource = body.source()
                        sink.writeAll(bodySource)
                    }
                    sink.close()
                    // success needs an HTTP 2xx code. A non-2xx body is still written to the file
                    // but is not installed.
                    success = response.isSuccessful && body != null
                } catch (throwable: Throwable) {
                    FLog.e(TAG, "save j2v8 failed", throwable)
                } finally {
                    // The sink is also closed here when writeAll throws.
                    sink?.close()
                }
                if (success) {
                    installDownloaded(downloadingFile)
                }
            }
        })
    }

    /**
     * 将下载成功的文件重命名为 j2v8Downloaded 并解压到 so 目录。
     *
     * @param downloadingFile 下载中的临时文件
     */
    fun installDownloaded(downloadingFile: File) {
        val path = AppPathUtils.getJ2V8DownloadPath(appContext)
        val destFile = File(path, "j2v8Downloaded")
        // Any earlier j2v8Downloaded is deleted before the rename, so the unzip reads the newly
        // downloaded archive.
        if (destFile.exists()) {
            destFile.delete()
        }
        downloadingFile.renameTo(destFile)

        val destPath = AppPathUtils.getJ2V8LibPath(appContext)
        val destFileDir = File(destPath)
        if (!destFileDir.exists()) {
            destFileDir.mkdirs()
        }
        // The unzip result is only reported through the listener, which logs it.
        ZipUtil.unzip(
            destFile.path,
            destPath,
            callback = J2V8UnzipListener()
        )
    }

    /**
     * J2V8 解压回调。
     */
    private class J2V8UnzipListener : UnzipListener {
        override fun onFailure(message: String) {
            FLog.d(TAG, "j2v8 unzip failure")
        }

        override fun onSuccess() {
            FLog.d(TAG, "j2v8 unzip success")
        }
    }

    /**
     * TAG is shared by the downloader and its nested listener class.
     */
    companion object {
        private const val TAG = "J2V8Downloader"
    }
}
