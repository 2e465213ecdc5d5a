/*
 * Resolves the runtime framework package for a store, reuses a local copy when one is valid, and
 * otherwise downloads, verifies and unpacks it. Metadata comes from one of three sources: the
 * store API in encrypted or plain form, or a host-supplied local-interface handler.
 * fetchFrameworkInfo validates that metadata and hands it to prepareFramework. prepareFramework
 * asks checkFrameworkNeedUpdate whether a download is needed, then queues a DownloadTask whose
 * work runs either the handler download or an OkHttp download that splits into a stream-package
 * path and a zip-archive path. Every stage reports through FinSimpleCallback codes and messages,
 * and failed store requests and downloads for release applets are recorded by
 * recordFrameworkEvent.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.main.tracker.EventTracker
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.addAuthHeaders
import com.syvonix.lib.applet.modules.ext.applyDebugMode
import com.syvonix.lib.applet.modules.ext.applyDefaultConfig
import com.syvonix.lib.applet.modules.ext.emptyIfNull
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.runOnThreadPool
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.net.api.AppletApiProvider
import com.syvonix.lib.applet.net.download.DownloadManager
import com.syvonix.lib.applet.net.download.DownloadTask
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.service.localinterface.LocalInterfaceHandlerLoader
import com.syvonix.lib.applet.utils.CloseUtil
import com.syvonix.lib.applet.utils.ContextUtil
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Uses the application to resolve localized error strings and storage paths. finAppConfig supplies
 * debug mode for the HTTP client and the local-interface handler class. The tracker is optional,
 * and every track call is null-safe, so progress events are silently dropped when no tracker is
 * given.
 */
class FrameworkManager constructor(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val eventTracker: EventTracker? = null
) {

    /**
     * Built on first use, which is the first package download in downloadFrameworkPackage.
     * Metadata requests do not use it; they go through AppletApiProvider. Connect, read and write
     * each allow 100 seconds, which leaves room for large package bodies.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100L, TimeUnit.SECONDS)
            .readTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(100L, TimeUnit.SECONDS)
            .applyDebugMode(finAppConfig.isDebugMode)
            .applyDefaultConfig()
            .build()
    }

    companion object {
        private const val TAG = "FrameworkManager"
    }

    /**
     * Runs the same fetch, check and download pipeline as loadFramework but with no applet
     * identity: remote API only, sequence 0, and blank app type and group. Because the app type is
     * blank, recordFrameworkEvent never records failures for this entry point. A null callback
     * still lets a download happen; only the results are dropped.
     */
    fun getFrameworkInfo(
        finStoreConfig: FinStoreConfig,
        callback: FinSimpleCallback<FrameworkInfo>? = null
    ) {
        fetchFrameworkInfo(
            finStoreConfig, false, "", "", 0, "", false, "", "", false, null, callback
        )
    }

    /**
     * Adapts the two lambdas to a FinSimpleCallback. The applet's nullable string fields are
     * passed as empty strings. Its appletType doubles as the environment type that gates failure
     * recording.
     */
    fun loadFramework(
        finApplet: FinApplet,
        finStoreConfig: FinStoreConfig,
        isStreamLoad: Boolean,
        extraData: Map<String, Any>? = null,
        onSuccess: (frameworkInfo: FrameworkInfo) -> Unit,
        onFailure: (errorMsg: String, errorCode: Int) -> Unit
    ) {
        // finApplet.isLocalInterfaceApplet selects the host-handler source over the store API for
        // both the metadata and the package download.
        fetchFrameworkInfo(
            finStoreConfig,
            finApplet.isLocalInterfaceApplet,
            finApplet.id.emptyIfNull(),
            finApplet.version.emptyIfNull(),
            finApplet.sequence,
            finApplet.appletType.emptyIfNull(),
            finApplet.inGrayRelease,
            finApplet.groupId.emptyIfNull(),
            finApplet.frameworkVersion.emptyIfNull(),
            isStreamLoad,
            extraData,
            object : FinSimpleCallback<FrameworkInfo>() {
                override fun onSuccess(t: FrameworkInfo) {
                    onSuccess.invoke(t)
                }

                override fun onError(code: Int, error: String?) {
                    // A null error text becomes an empty string. The failure lambda takes the
                    // message first and the code second, the reverse of onError.
                    onFailure.invoke(error.emptyIfNull(), code)
                }
            }
        )
    }

    /**
     * Builds a shared success validator and a shared failure reporter, then queries exactly one
     * source. All three sources end in the same onSuccess validation. Only the two store API
     * branches use onFailure; handler errors are passed straight to the callback.
     */
    private fun fetchFrameworkInfo(
        config: FinStoreConfig,
        isLocalInterfaceApplet: Boolean,
        appId: String,
        version: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        isStreamLoad: Boolean,
        extraData: Map<String, Any>?,
        callback: FinSimpleCallback<FrameworkInfo>?
    ) {
        val apiServer = config.apiServer
        // Accepts null because the API body's data field may be null. Data that is null or has a
        // blank version fails with 12016. Otherwise at least one link must be present. For
        // example, version 1.0 with a blank downUrl and a null ftpkgUrl fails with 12015, while a
        // blank downUrl with a non-blank ftpkgUrl continues.
        val onSuccess: (frameworkInfo: FrameworkInfo?) -> Unit = { frameworkInfo ->
            if (frameworkInfo != null && frameworkInfo.version.isNotBlank()) {
                val frameworkLink = frameworkInfo.downUrl
                val ftpkgUrl = frameworkInfo.ftpkgUrl
                if (frameworkLink.isBlank() && (ftpkgUrl == null || ftpkgUrl.isBlank())) {
                    val code = 12015
                    val message = application.getLocalResString(R.string.fin_applet_framework_link_invalid)
                    callback?.onError(code, message)
                } else {
                    prepareFramework(
                        config,
                        isLocalInterfaceApplet,
                        frameworkInfo,
                        appId,
                        version,
                        sequence,
                        appType,
                        inGrayRelease,
                        groupId,
                        isStreamLoad,
                        extraData,
                        callback
                    )
                }
            } else {
                val code = 12016
                val message = application.getLocalResString(R.string.fin_applet_framework_version_invalid)
                callback?.onError(code, message)
            }
        }
        // The encrypt flag only selects the v2 or v1 path in the request URL that is recorded for
        // the failure event. The event is recorded even when the callback is null, whereas the
        // callback path is skipped.
        val onFailure: (t: Throwable, apiError: ApiError?, encrypt: Boolean) -> Unit =
            { t, apiError, encrypt ->
                FLog.e(TAG, "getFramework error", t)
                if (callback != null) {
                    // These defaults apply to transport failures, where no ApiError exists. When
                    // an ApiError is present, translateSpecificError may replace both the code and
                    // the message with localized values derived from the server error.
                    var code = 12004
                    var message =
                        application.getLocalResString(R.string.fin_applet_framework_info_failed)
                    if (apiError != null) {
                        val translatedError =
                            apiError.translateSpecificError(code, message, application)
                        code = translatedError.getErrorLocalCode(application)
                        message = translatedError.getErrorMsg(application)
                    }
                    callback.onError(code, message)
                }

                // 记录事件
                val uri = if (encrypt) {
                    "/api/v2/mop/"
                } else {
                    "/api/v1/mop/"
                }
                recordFrameworkEvent(
                    config,
                    appId,
                    version,
                    sequence,
                    appType,
                    inGrayRelease,
                    frameworkVersion,
                    groupId,
                    apiServer + uri + "runtime/latest-basic-pack",
                    t.message.emptyIfNull()
                )
            }

        // Tracked before any branch runs. If the handler is missing, a start event is therefore
        // left with no matching done event.
        eventTracker?.track("get_framework_info_start", isStreamLoad)

        if (isLocalInterfaceApplet) {
            val localInterfaceAppletHandlerClass = finAppConfig.localInterfaceAppletHandlerClass
            val localInterfaceAppletHandler = LocalInterfaceHandlerLoader.getHandler(localInterfaceAppletHandlerClass)
            // A missing handler ends the fetch with 13021 and records no failure event.
            // downloadLocalInterfaceFramework repeats the same check later.
            if (localInterfaceAppletHandler == null) {
                callback?.onError(
                    13021, application.getLocalResString(
                        R.string.fin_applet_error_code_local_interface_applet_handler_is_null
                    )
                )
                return
            }
            // The request is built from apiServer and appId. The app type is set only when it is
            // non-blank, so a blank type keeps whatever default the request has.
            val request =
                IFinAppletRequest.fromLocalInterface(apiServer, appId)
            if (appType.isNotBlank()) {
                request.setAppType(FinAppletType.parse(appType))
            }
            request.setExtraData(extraData)
            localInterfaceAppletHandler.getFrameworkInfo(
                application,
                request,
                object : FinSimpleCallback<FetchFrameworkInfo>() {
                    override fun onSuccess(t: FetchFrameworkInfo) {
                        eventTracker?.track("get_framework_info_done", isStreamLoad)
                        // Only these five fields are copied; every other FrameworkInfo field keeps
                        // its default. The result then goes through the same version and link
                        // validation as a server response.
                        val frameworkInfo = FrameworkInfo(
                            version = t.version,
                            downUrl = t.downUrl,
                            downMd5 = t.downMd5,
                            ftpkgUrl = t.ftpkgUrl,
                            ftpkgSha256 = t.ftpkgSha256
                        )
                        onSuccess.invoke(frameworkInfo)
                    }

                    override fun onError(code: Int, error: String?) {
                        FLog.d(TAG, "getFramework fail code:$code error:$error")
                        callback?.onError(code, error)
                    }
                })
        } else {
            // The encrypted branch generates a fresh random UUID per request. The decrypted
            // payload must carry the same UUID back, which ties the response to this particular
            // call.
            if (config.encryptServerData) {
                val requestUuid = UUID.randomUUID().toString()
                AppletApiProvider.getEncryptedApi()
                    .getEncryptedFrameworkInfo(
                        gson.toJson(config),
                        "",
                        groupId,
                        sdkVersion = "2.46.1",
                        uuid = requestUuid
                    )
                    .enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                        override fun onResponse(
                            call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                            response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>
                        ) {
                            if (response.isSuccessful()) {
                                val body = response.body()!!
                                eventTracker?.track("get_framework_info_done", isStreamLoad)
                                // data is decrypted with the store's sdkSecret. Missing data or a
                                // failed decryption leaves decryptInfo null, so the UUID
                                // comparison fails.
                                val decryptInfo =
                                    body.data?.decryptInfo(
                                        config.sdkSecret,
                                        FrameworkInfo::class.java
                                    )
                                // A null decryptInfo, a failed decryption or a different UUID all
                                // end in 12007. When the UUID matches but the inner data is null,
                                // onSuccess reports 12016 instead.
                                if (decryptInfo?.uuid == requestUuid) {
                                    onSuccess.invoke(decryptInfo.data)
                                } else {
                                    callback?.onError(
                                        12007,
                                        application.getLocalResString(R.string.fin_applet_error_code_framework_info_decrypt_failed)
                                    )
                                }
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                // Covers non-2xx HTTP responses. A blank errorMsg falls back to
                                // bodyError. The message is wrapped in a Throwable so that
                                // onFailure can log it and record it as the event's error text.
                                val apiError = ApiError.convert(response)
                                val errorMsg = apiError.errorMsg.ifBlank { apiError.bodyError }
                                onFailure.invoke(Throwable(errorMsg), apiError, true)
                            }
                        }

                        override fun onFailure(
                            call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>,
                            t: Throwable
                        ) {
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            // There is no HTTP response here, so no ApiError exists and the caller
                            // receives the default 12004 code and message.
                            onFailure.invoke(t, null, true)
                        }
                    })
            } else {
                // Identical to the encrypted branch except that body.data goes straight to
                // validation, with no decryption or UUID check, and failures are recorded under
                // the v1 path.
                AppletApiProvider.getApi()
                    .getFrameworkInfo(gson.toJson(config), "", groupId, sdkVersion = "2.46.1")
                    .enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                        override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            onFailure.invoke(t, null, false)
                        }

                        override fun onResponse(
                            call: RetrofitCall<ApiResponse<FrameworkInfo>>,
                            response: RetrofitResponse<ApiResponse<FrameworkInfo>>
                        ) {
                            if (response.isSuccessful()) {
                                val body = response.body()!!
                                eventTracker?.track("get_framework_info_done", isStreamLoad)
                                onSuccess.invoke(body.data)
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                val apiError = ApiError.convert(response)
                                val errorMsg = apiError.errorMsg.ifBlank { apiError.bodyError }
                                onFailure.invoke(Throwable(errorMsg), apiError, false)
                            }
                        }
                    })
            }
        }
    }

    /**
     * The presence of a non-blank ftpkgUrl marks a stream package; otherwise the package is a zip
     * archive found at downUrl. All work after the update check runs inside
     * checkFrameworkNeedUpdate's completion lambda, so it happens on whatever thread that method
     * completes on.
     */
    private fun prepareFramework(
        config: FinStoreConfig,
        isLocalInterfaceApplet: Boolean,
        frameworkInfo: FrameworkInfo,
        appId: String,
        version: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        isStreamLoad: Boolean,
        extraData: Map<String, Any>?,
        callback: FinSimpleCallback<FrameworkInfo>?
    ) {
        val storeName = config.storeName
        val ftpkgUrl = frameworkInfo.ftpkgUrl
        val isStreamFramework = !ftpkgUrl.isNullOrBlank()
        checkFrameworkNeedUpdate(
            config,
            frameworkInfo,
            isStreamFramework,
            isStreamLoad
        ) checkFinished@{ needUpdate ->
            // 是否需要更新下载
            if (!needUpdate) {
                // The local copy is usable, so the server's frameworkInfo is reported as is and
                // nothing is queued.
                callback?.onSuccess(frameworkInfo)
                return@checkFinished
            }

            var url = frameworkInfo.downUrl
            // ftpkgUrl wins whenever it is non-blank, so a response carrying both links always
            // downloads the stream package.
            if (!ftpkgUrl.isNullOrBlank()) {
                url = ftpkgUrl
            }
            // Relative links are resolved against the store's apiServer. For example, a downUrl of
            // /files/x.zip becomes apiServer followed by /files/x.zip. Validation in
            // fetchFrameworkInfo already ensured one link is non-blank, so url is normally
            // non-blank at this point.
            if (!URLUtil.isNetworkUrl(url)) {
                url = config.apiServer + url
            }

            if (url.isBlank()) {
                callback?.onError(
                    12015,
                    application.getLocalResString(
                        R.string.fin_applet_framework_link_invalid
                    )
                )
                return@checkFinished
            }

            // 下载框架包
            FrameworkUtil.prepareFrameworkDownload(application, storeName, frameworkInfo.version)

            // 记录事件
            eventTracker?.track("download_framework_start", isStreamLoad)

            // Carries the SDK auth headers and the group as organId. The request travels inside
            // the DownloadTask and is read back in downloadFrameworkPackage through task.request.
            // The local-interface path never sends it.
            val apiRequest = Request.Builder()
                .addAuthHeaders(config.sdkKey, config.fingerprint, config.cryptType)
                .header("organId", groupId)
                .url(url)
                .build()
            // The key joins the store name with the expected package hash. For example, store s1
            // with downMd5 abc gives s1abc. The same store and package hash therefore always yield
            // the same task key.
            val key = storeName + if (isStreamFramework) {
                frameworkInfo.ftpkgSha256.emptyIfNull()
            } else {
                frameworkInfo.downMd5
            }
            // The task's callback is the only route back to the caller. On success it reports the
            // same frameworkInfo object, including any password set during the local-interface
            // download.
            val task = DownloadTask(key, apiRequest, object : FinSimpleCallback<Void?>() {
                override fun onSuccess(t: Void?) {
                    callback?.onSuccess(frameworkInfo)
                }

                override fun onError(code: Int, error: String?) {
                    callback?.onError(code, error)
                }
            })
            // The lambda does the real work. Both branches report back through
            // DownloadManager.notifySuccess and notifyError with this task rather than calling the
            // task callback directly, and a null error text becomes an empty string.
            DownloadManager.enqueue(task) {
                if (isLocalInterfaceApplet) {
                    downloadLocalInterfaceFramework(
                        config,
                        frameworkInfo,
                        appType,
                        appId,
                        extraData,
                        isStreamLoad,
                        object : FinSimpleCallback<Void?>() {
                            override fun onSuccess(t: Void?) {
                                DownloadManager.notifySuccess(task, t)
                            }

                            override fun onError(code: Int, error: String?) {
                                DownloadManager.notifyError(code, error.emptyIfNull(), task)
                            }
                        })
                } else {
                    downloadFrameworkPackage(
                        config,
                        frameworkInfo,
                        url,
                        appId,
                        version,
                        sequence,
                        appType,
                        inGrayRelease,
                        groupId,
                        isStreamFramework,
                        isStreamLoad,
                        task,
                        object : FinSimpleCallback<Void?>() {
                            override fun onSuccess(t: Void?) {
                                DownloadManager.notifySuccess(task, t)
                            }

                            override fun onError(code: Int, error: String?) {
                                DownloadManager.notifyError(code, error.emptyIfNull(), task)
                            }
                        })
                }
            }
        }
    }

    /**
     * Completes with false when an already extracted framework for this version can be used, and
     * with true when a new download is required. The whole check runs inside runOnThreadPool, and
     * onComplete is called from within that block. A zip archive that exists but is not yet
     * extracted is extracted here.
     */
    fun checkFrameworkNeedUpdate(
        finStoreConfig: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        isStreamFramework: Boolean,
        isStreamLoad: Boolean,
        onComplete: (needUpdate: Boolean) -> Unit
    ) {

        runOnThreadPool {
            val storeName = finStoreConfig.storeName
            val version = frameworkInfo.version
            val downMd5 = frameworkInfo.downMd5
            FLog.d(TAG, "checkFrameworkNeedUpdate:$version")

            // Gets the archive to extract as its argument. The stream branch passes null, which is
            // sound because with isStreamFramework true the else branch that dereferences the file
            // is never reached. An extraction failure completes with true so the package is
            // downloaded again.
            val checkLocalFramework: (file: File?) -> Unit = {
                val localFrameworkExists = StorageUtil.isFrameworkExists(application, storeName, version)
                when {
                    localFrameworkExists -> {
                        onComplete(false)
                    }
                    isStreamFramework -> {
                        FLog.d(TAG, "checkFrameworkNeedUpdate stream framework not exists")
                        onComplete(true)
                    }
                    else -> {
                        FLog.d(TAG, "checkFrameworkNeedUpdate zip framework not exists, unzip...")
                        unzipFramework(
                            finStoreConfig,
                            frameworkInfo,
                            it!!,
                            isStreamLoad,
                            object : FinSimpleCallback<Void?>() {
                                override fun onSuccess(t: Void?) {
                                    onComplete(false)
                                }

                                override fun onError(code: Int, error: String?) {
                                    onComplete(true)
                                }
                            })
                    }
                }
            }

            if (isStreamFramework) {
                // In prepareFramework, isStreamFramework is derived from a non-blank ftpkgUrl, so
                // the empty-string fallback is only reached when an outside caller passes true
                // without a stream link.
                val ftpkgSha256 = frameworkInfo.ftpkgUrl.let {
                    if (!it.isNullOrBlank()) {
                        // A stream framework served without ftpkgSha256 compares as empty.
                        frameworkInfo.ftpkgSha256.emptyIfNull()
                    } else {
                        ""
                    }
                }
                val frameworkInfoFile = StorageUtil.getFrameworkInfoFile(application, storeName)
                if (frameworkInfoFile != null && frameworkInfoFile.exists()) {
                    // The saved info file is written by saveFrameworkInfo after a successful
                    // stream download. Either a matching sha256 or a matching md5 makes the local
                    // copy a candidate, but the extracted framework must still exist for the
                    // result to be false.
                    val frameworkInfoJson = frameworkInfoFile.readText()
                    val localFrameworkInfo =
                        gson.fromJson(frameworkInfoJson, FrameworkInfo::class.java)

                    if (ftpkgSha256 == localFrameworkInfo.ftpkgSha256
                        || downMd5 == localFrameworkInfo.downMd5
                    ) {
                        checkLocalFramework.invoke(null)
                        return@runOnThreadPool
                    }
                }
                // A missing info file or a hash mismatch both force a download.
                onComplete(true)
            } else {
                val frameworkArchiveDir = StorageUtil.getFrameworkArchiveDir(application, storeName)
                val files = frameworkArchiveDir.listFiles()
                // listFiles returns null when the directory cannot be listed. That case and an
                // empty directory both force a download.
                if (files == null || files.isEmpty()) {
                    onComplete(true)
                    return@runOnThreadPool
                }

                var framework: File? = null
                // Takes the first file whose name matches this version according to
                // FrameworkUtil.matchesVersion. listFiles gives no defined order, so when several
                // files match, the one listed first wins.
                for (file in files) {
                    val name = file.name
                    if (FrameworkUtil.matchesVersion(name, version)) {
                        framework = file
                        break
                    }
                }
                if (framework == null) {
                    onComplete(true)
                    return@runOnThreadPool
                }

                // With no expected md5, any archive whose name matches the version is accepted
                // without a checksum.
                if (downMd5.isEmpty()) {
                    FLog.d(TAG, "downMd5 is empty, no need to check md5")
                    checkLocalFramework.invoke(framework)
                    return@runOnThreadPool
                }

                // On an md5 mismatch the stale archive is left in place; downloadAndUnzipFramework
                // later overwrites it at its own path.
                val md5 = FileUtil.getFileMd5(framework)
                if (md5 == downMd5) {
                    FLog.d(TAG, "A framework with the same version already exists!")
                    checkLocalFramework.invoke(framework)
                } else {
                    FLog.e(TAG, "A framework with the same version md5 check failed")
                    onComplete(true)
                }
            }
        }
    }


    /**
     * The host handler downloads into the zip archive path built from version and sequence, so
     * this path always produces a zip archive, never a stream package. After the download, this
     * method checks the file's length and md5, stores the handler's result string as
     * frameworkInfo.password, and extracts the archive.
     */
    private fun downloadLocalInterfaceFramework(
        config: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        appType: String,
        appletId: String,
        extraData: Map<String, Any>?,
        isStreamLoad: Boolean,
        callback: FinSimpleCallback<Void?>
    ) {
        val handler = LocalInterfaceHandlerLoader.getHandler(finAppConfig.localInterfaceAppletHandlerClass)
        // The handler is resolved again at download time. If it is missing, the call fails with
        // 13021, using the app context string or a fixed English fallback when no context is
        // available.
        if (handler == null) {
            val code = 13021
            val context = ContextUtil.getAppContext()
            val message =
                context?.getString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null)
                    ?: "LocalInterfaceAppletHandler object not set"
            callback.onError(code, message)
            return
        }
        val request = IFinAppletRequest.fromLocalInterface(config.apiServer, appletId)
        if (appType.isNotBlank()) {
            request.setAppType(FinAppletType.parse(appType))
        }
        request.setExtraData(extraData)
        val storeName = config.storeName
        val downMd5 = frameworkInfo.downMd5
        // 下载框架包
        val localInterfaceFrameworkInfo = FetchFrameworkInfo(
            frameworkInfo.version,
            frameworkInfo.downUrl,
            downMd5,
            "",
            ""
        )
        // 下载压缩包
        val file = StorageUtil.getFrameworkArchiveFile(
            application,
            storeName,
            frameworkInfo.version,
            frameworkInfo.sequence
        )
        // The handler receives version, downUrl and md5 with empty stream fields, together with
        // the target file. It may report success or failure; both outcomes are handled below.
        handler.downloadFramework(
            application,
            request,
            localInterfaceFrameworkInfo,
            file,
            object : FinSimpleCallback<String>() {
                override fun onSuccess(t: String?) {
                    // File.length returns 0 for a missing file, so an absent file and an empty
                    // file both end in 10010 after deletion.
                    if (file.length() <= 0) {
                        FLog.e(TAG, "downloadAndUnzipLocalInterfaceFramework fail! length:${file.length()}")
                        file.delete()
                        callback.onError(
                            10010, application.getLocalResString(
                                R.string.fat_file_not_exist
                            )
                        )
                        return
                    }
                    // md5 is verified only when the server supplied one. A mismatch deletes the
                    // file and reports 12020.
                    if (downMd5.isNotEmpty()) {
                        // 校验 md5
                        val localInterfaceFrameworkMd5 = FileUtil.getFileMd5(file)
                        if (localInterfaceFrameworkMd5 != downMd5) {
                            FLog.e(
                                TAG,
                                "downloadAndUnzipLocalInterfaceFramework fail! archiveFileMd5:$localInterfaceFrameworkMd5 downMd5:$downMd5"
                            )
                            file.delete()
                            callback.onError(
                                12020,
                                application.getLocalResString(R.string.fin_applet_framework_md5_failed)
                            )
                            return
                        }
                    }

                    // The handler's success value, which may be null, is stored on the shared
                    // frameworkInfo before extraction. Because prepareFramework later reports this
                    // same object, the caller sees the password.
                    frameworkInfo.password = t
                    unzipFramework(config, frameworkInfo, file, isStreamLoad, callback)
                }

                override fun onError(code: Int, error: String?) {
                    FLog.d("FrameworkManager", "downloadAndUnzipLocalInterfaceFramework fail code:$code error:$error")
                    // A failed handler download removes any partial file, so a later update check
                    // does not find a truncated archive.
                    file.delete()
                    callback.onError(code, error)
                }
            })
    }

    /**
     * Sends task.request asynchronously through the shared client. The url argument is used only
     * as the request action in recorded failure events.
     */
    private fun downloadFrameworkPackage(
        config: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        url: String,
        appId: String,
        version: String,
        sequence: Int,
        appType: String,
        inGrayRelease: Boolean,
        groupId: String,
        isStreamFramework: Boolean,
        isStreamLoad: Boolean,
        task: DownloadTask<*>,
        callback: FinSimpleCallback<Void?>
    ) {
        // The try only catches failures thrown while creating or enqueuing the call. Errors inside
        // the asynchronous callbacks are handled by the download methods themselves.
        try {
            val frameworkVersion = frameworkInfo.version
            client.newCall(task.request).enqueue(object : Callback {
                // A network failure reports 12023 to the caller and records the exception message
                // against the download url.
                override fun onFailure(call: Call, e: IOException) {
                    val message = e.message.emptyIfNull()
                    FLog.d(TAG, "downloadAndUnzipFramework error", e)
                    callback.onError(12023,
                        application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed)
                    )
                    recordFrameworkEvent(
                        config,
                        appId,
                        version,
                        sequence,
                        appType,
                        inGrayRelease,
                        frameworkVersion,
                        groupId,
                        url,
                        message
                    )
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val statusCode = response.code()
                    FLog.d(TAG, "downloadAndUnzipFramework statusCode:$statusCode")
                    // Only status 200 counts as a download. Any other code, including other 2xx
                    // codes, goes to the error branch.
                    if (statusCode == 200) {
                        // 压缩包保存本地，防止同时解压，同步加锁
                        val storeName = config.storeName
                        val file = if (isStreamFramework) {
                            StorageUtil.getStreamFrameworkPath(application, storeName, frameworkVersion)
                        } else {
                            StorageUtil.getFrameworkArchivePath(
                                application,
                                storeName,
                                frameworkInfo.version,
                                frameworkInfo.sequence
                            )
                        }
                        // Synchronizing on the interned path string serializes threads in this
                        // process that are writing the same target file. The FileLock taken inside
                        // each download method covers other processes, because a Java FileLock is
                        // held per JVM rather than per thread.
                        synchronized(file.intern()) { // 同步
                            // 下载压缩包并解压压缩包
                            if (isStreamFramework) {
                                downloadAndUnzipStreamFramework(
                                    config,
                                    frameworkInfo,
                                    response,
                                    frameworkVersion,
                                    isStreamLoad,
                                    callback
                                )
                            } else {
                                downloadAndUnzipFramework(
                                    config,
                                    frameworkInfo,
                                    response,
                                    isStreamLoad,
                                    callback
                                )
                            }
                        }
                    } else {
                        // Server errors are translated with 12023 as the default code. The
                        // translated message goes both to the caller and to the failure event.
                        val apiError =
                            ApiError.convert(response).translateSpecificError(
                                12023,
                                application.getLocalResString(
                                    R.string.fin_applet_error_code_download_framework_file_failed
                                ),
                                application
                            )
                        val errorMsg = apiError.getErrorMsg(application)
                        FLog.e(TAG, "downloadAndUnzipFramework " + apiError.getErrorMsg(application))
                        callback.onError(apiError.getErrorLocalCode(application), errorMsg)
                        recordFrameworkEvent(
                            config,
                            appId,
                            version,
                            sequence,
                            appType,
                            inGrayRelease,
                            frameworkVersion,
                            groupId,
                            url,
                            errorMsg
                        )
                    }
                }
            })
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.e(TAG, "downloadAndUnzipFramework error", e)
            callback.onError(12023,
                application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed)
            )
        }
    }

    /**
     * Body bytes are hashed and fed to the native decompress session started on the downloading
     * file's path. This method writes no bytes itself, so the length check that follows depends on
     * that session having produced the file. A verified file is renamed to its final path and its
     * info is saved for the next update check.
     */
    private fun downloadAndUnzipStreamFramework(
        config: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        response: Response,
        version: String,
        isStreamLoad: Boolean,
        callback: FinSimpleCallback<Void?>
    ) {
        val storeName = config.storeName
        var fileLock: FileLock? = null
        var randomFile: RandomAccessFile? = null
        var inputStream: InputStream? = null
        // Stays null until the decompress session starts, which tells the cleanup whether
        // makeDecompressEnd must be called.
        var decompressId: Long? = null

        var archive: File? = null
        // Stays empty if streaming fails before the digest is computed.
        var sha256 = ""

        // Shared by the normal path and the catch block. The catch block sets archive to null
        // first, which forces the 12023 branch.
        fun onDownloadFinished() {
            val ftpkgSha256 = frameworkInfo.ftpkgSha256.emptyIfNull()
            if (archive != null && archive!!.length() > 0) {
                // 校验 sha256
                if (ftpkgSha256.isNotEmpty()) {
                    // The hash is checked only when the server gave ftpkgSha256. A mismatch
                    // deletes the file and reports 12020 with the md5-failed string.
                    if (sha256 != ftpkgSha256) {
                        FLog.e(
                            TAG,
                            "downloadAndUnzipStreamFramework fail! sha256:$sha256 ftpkgSha256:$ftpkgSha256"
                        )
                        archive?.delete()

                        callback.onError(
                            12020,
                            application.getLocalResString(R.string.fin_applet_framework_md5_failed)
                        )
                        return
                    }
                }

                val renameFile: File = StorageUtil.getStreamFrameworkFile(application, storeName, version)
                // Any older file at the final path is removed first so that the rename does not
                // collide with it.
                if (renameFile.exists()) {
                    renameFile.delete()
                }
                if (archive!!.renameTo(renameFile)) {
                    eventTracker?.track(
                        "download_framework_done",
                        isStreamLoad,
                        mapOf("packageSize" to renameFile.length())
                    )

                    // Order matters: the package is marked downloaded, then its info is saved for
                    // checkFrameworkNeedUpdate, and only then is success reported.
                    FrameworkUtil.onFrameworkDownloaded(application, storeName, version, null)
                    FrameworkUtil.saveFrameworkInfo(application, storeName, frameworkInfo)
                    callback.onSuccess(null)
                } else {
                    FLog.e(
                        TAG,
                        "downloadAndUnzipStreamFramework rename fail!"
                    )
                    // A failed rename deletes the downloaded file and reports 12023.
                    archive!!.delete()
                    callback.onError(12023,
                        application.getLocalResString(R.string.fin_applet_error_code_download_framework_file_failed)
                    )
                }
            } else {
                // A null, missing or empty file reports 12023.
                FLog.e(
                    TAG,
                    "downloadAndUnzipStreamFramework fail! length:" + archive?.length()
                )
                archive?.delete()

                callback.onError(12023,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_download_framework_file_failed
                    )
                )
            }
        }

        try {
            // The same downloading file is both the lock target and the decompress target.
            val downloadingFile = StorageUtil.getStreamFrameworkDownloadingFile(application, storeName, version)
            archive = downloadingFile
            randomFile = RandomAccessFile(downloadingFile, "rw")
            // A lock failure is logged and ignored; the download continues without a lock, and the
            // RandomAccessFile is closed at once.
            fileLock = try {
                randomFile.channel.lock()
            } catch (t: Throwable) {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipStreamFramework fileLock error", t)
                CloseUtil.closeQuietly(randomFile)
                null
            }

            val startedDecompressId =
                SdkCoreHolder.getSdkCoreManager().makeDecompressStart(downloadingFile.absolutePath)
            decompressId = startedDecompressId

            val digest = MessageDigest.getInstance("SHA-256")
            digest.reset()
            val body = response.body()!!
            inputStream = body.byteStream()
            val data = ByteArray(4096)
            var len = 0
            // Reads 4096-byte chunks until read returns -1. Each chunk updates the digest and the
            // decompress session with exactly len bytes.
            while (inputStream!!.read(data).also { len = it } >= 0) {
                digest.update(data, 0, len)
                SdkCoreHolder.getSdkCoreManager().makeDecompressUpdate(startedDecompressId, data, len)
            }
            // The hex string of the SHA-256 digest is compared against ftpkgSha256 in
            // onDownloadFinished.
            sha256 = FileUtil.byteArrayToHexStr(digest.digest())

            CloseUtil.closeQuietly(inputStream)
            inputStream = null

            // Verification, rename and the callback all run here, before the lock and the
            // decompress session are released below.
            onDownloadFinished()
        } catch (t: Throwable) {
            // Any failure deletes the partial file and reports 12023 through onDownloadFinished.
            // The finally block then releases the lock and streams and ends the session if it
            // started.
            try {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipStreamLoadFramework error", t)

                archive?.delete()
                archive = null

                CloseUtil.closeQuietly(inputStream)
                inputStream = null

                onDownloadFinished()
            } finally {
                fileLock?.close()
                CloseUtil.closeQuietly(inputStream, randomFile)

                decompressId?.also {
                    SdkCoreHolder.getSdkCoreManager().makeDecompressEnd(it)
                }
            }
            // Returns so that the normal-path cleanup below does not run a second time.
            return
        }
        fileLock?.close()
        CloseUtil.closeQuietly(inputStream, randomFile)
        // decompressId is non-null here because it was set before the read loop, and any earlier
        // throw takes the catch path.
        SdkCoreHolder.getSdkCoreManager().makeDecompressEnd(decompressId!!)
    }

    /**
     * Streams the body straight into the archive file, holds a lock on a sibling .lock file for
     * the whole operation, checks the md5, and extracts the archive. Extraction therefore runs
     * while the lock is still held.
     */
    private fun downloadAndUnzipFramework(
        config: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        response: Response,
        isStreamLoad: Boolean,
        callback: FinSimpleCallback<Void?>
    ) {
        var archive: File? = null
        var randomFile: RandomAccessFile? = null
        var fileLock: FileLock? = null
        var inputStream: InputStream? = null
        var os: FileOutputStream? = null

        fun onDownloadFinished() {
            if (archive != null && archive!!.length() > 0) {
                if (frameworkInfo.downMd5.isNotEmpty()) {
                    // 校验 md5
                    val archiveFileMd5 = FileUtil.getFileMd5(archive)
                    if (archiveFileMd5 != frameworkInfo.downMd5) {
                        FLog.e(
                            TAG,
                            "downloadAndUnzipFramework fail! archiveFileMd5:$archiveFileMd5 downMd5:${frameworkInfo.downMd5}"
                        )
                        archive?.delete()

                        callback.onError(
                            12020,
                            application.getLocalResString(R.string.fin_applet_framework_md5_failed)
                        )
                        return
                    }
                }

                eventTracker?.track(
                    "download_framework_done",
                    isStreamLoad,
                    mapOf("packageSize" to archive!!.length())
                )

                unzipFramework(config, frameworkInfo, archive!!, isStreamLoad, callback)
            } else {
                FLog.e(
                    TAG,
                    "downloadAndUnzipFramework fail! length:" + archive?.length()
                )
                archive?.delete()

                callback.onError(12023,
                    application.getLocalResString(
                        R.string.fin_applet_error_code_download_framework_file_failed
                    )
                )
            }
        }

        try {
            val archiveFile = StorageUtil.getFrameworkArchiveFile(
                application,
                config.storeName,
                frameworkInfo.version,
                frameworkInfo.sequence
            )
            archive = archiveFile
            // The lock sits on a separate file so that the archive itself can be truncated and
            // rewritten by the FileOutputStream. The archive's name plus .lock is shared by every
            // writer of the same version and sequence.
            val archiveLock = File(archiveFile.absolutePath + ".lock")
            randomFile = RandomAccessFile(archiveLock, "rw")
            // As in the stream path, a lock failure is logged and the download proceeds without a
            // lock.
            fileLock = try {
                randomFile.channel.lock()
            } catch (t: Throwable) {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipFramework fileLock error", t)
                CloseUtil.closeQuietly(randomFile)
                null
            }

            val body = response.body()!!
            inputStream = body.byteStream()
            // Opening the stream truncates any existing archive at this path, which replaces an
            // archive that failed the update check's md5.
            os = FileOutputStream(archiveFile)
            val data = ByteArray(4096)
            var len = 0
            while (inputStream.read(data).also { len = it } >= 0) {
                os.write(data, 0, len)
            }
            // Flushed before onDownloadFinished so that the md5 read covers every byte written.
            os.flush()

            onDownloadFinished()
        } catch (t: Throwable) {
            try {
                t.printStackTrace()
                FLog.e(TAG, "downloadAndUnzipFramework error", t)
                archive?.delete()
                archive = null

                onDownloadFinished()
            } finally {
                fileLock?.close()
                CloseUtil.closeQuietly(inputStream, os, randomFile)
            }
            return
        }
        // Normal-path cleanup runs only after onDownloadFinished has finished, including
        // extraction.
        fileLock?.close()
        CloseUtil.closeQuietly(inputStream, os, randomFile)
    }

    /**
     * Runs FrameworkUtil.unzipFramework synchronously on the calling thread. Success is tracked
     * with a fixed packageSize of 0; failure maps to 13006.
     */
    private fun unzipFramework(
        config: FinStoreConfig,
        frameworkInfo: FrameworkInfo,
        file: File,
        isStreamLoad: Boolean,
        callback: FinSimpleCallback<Void?>
    ) {
        // 记录事件
        eventTracker?.track("unzip_framework_start", isStreamLoad)
        if (FrameworkUtil.unzipFramework(application, config, file, frameworkInfo)) {
            //记录事件
            eventTracker?.track(
                "unzip_framework_done",
                isStreamLoad,
                mapOf("packageSize" to 0L)
            )
            callback.onSuccess(null)
        } else {
            callback.onError(
                13006, application.getLocalResString(
                    R.string.fin_applet_framework_unzip_failed
                )
            )
        }
    }

    /**
     * Records a failure only when envType is release. For example, getFrameworkInfo passes a blank
     * type, so its failures are never recorded. The timestamp is taken at the moment of the call.
     */
    private fun recordFrameworkEvent(
        config: FinStoreConfig,
        appId: String,
        version: String,
        sequence: Int,
        envType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        reqAction: String,
        error: String
    ) {
        if (envType != "release") return
        eventRecorder.recordFrameworkLoadFailed(
            appId,
            version,
            sequence,
            inGrayRelease,
            frameworkVersion,
            groupId,
            config.apiServer,
            reqAction,
            error,
            System.currentTimeMillis()
        )
    }
}
