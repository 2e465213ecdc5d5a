/*
 * Callbacks for preloading an offline framework. FrameworkPreloadCallback listens to the unzip of
 * the offline archive, reads framework.json as an ApiResponse and hands the install to the store.
 * It takes the stream-package path when the response names an ftpkg URL and the zip path
 * otherwise. FrameworkCopyCallback maps a Boolean unpack result onto a FinCallback: FrameworkInfo
 * on success, error 13013 on failure.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipListener
import java.io.File

/**
 * The offline framework zip unpacked into targetDirPath: `framework.json` (the store's answer for its
 * latest framework) and the framework itself, `framework.ftpkg` (a stream package) or `framework.zip`,
 * which is installed as if it had been downloaded.
 */
class FrameworkPreloadCallback(
    private val store: FinStoreImpl,
    private val targetDirPath: String,
    private val context: Context,
    private val apiServer: String,
    private val callback: FinCallback<FrameworkInfo>
) : UnzipListener {

    override fun onFailure(message: String) {
        // message is dropped, so every unzip failure, including a missing framework.json, reports
        // code 13013 with the same localized text.
        callback.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
    }

    override fun onSuccess() {
        val infoFile = File(targetDirPath, "framework.json")
        if (!infoFile.isFile) {
            // Goes through onFailure so a missing info file reports the same as a failed unzip.
            onFailure("framework.json is missing")
            return
        }
        val type = object : TypeToken<ApiResponse<FrameworkInfo>>() {}.type
        val apiResponse: ApiResponse<FrameworkInfo> = gson.fromJson(infoFile.readText(), type)
        // Only a non-blank ftpkgUrl picks the stream package; null data, a null URL or a blank one
        // falls back to framework.zip.
        if (!apiResponse.data?.ftpkgUrl.isNullOrBlank()) {
            val streamPackage = File(targetDirPath, "framework" + StorageUtil.STREAMPACKAGE_FILE_SUFFIX)
            store.unzipStreamFramework(context, apiServer, apiResponse, streamPackage, targetDirPath, callback)
        } else {
            store.copyFrameworkToArchive(context, apiResponse, File(targetDirPath, "framework.zip"), apiServer, callback)
        }
    }
}

/** The offline framework archive unpacked (true) or not. */
class FrameworkCopyCallback(
    private val apiUrl: String,
    private val callback: FinCallback<FrameworkInfo>,
    private val apiResponse: ApiResponse<FrameworkInfo>,
    private val context: Context
) : (Boolean) -> Unit {
    override fun invoke(unzipped: Boolean) {
        if (unzipped) {
            // data may be null if framework.json had none; it is passed on as it is.
            callback.onSuccess(apiResponse.data)
        } else {
            callback.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
        }
    }
}
