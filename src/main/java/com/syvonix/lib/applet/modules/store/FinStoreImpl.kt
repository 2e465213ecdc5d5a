/*
 * Keeps applets for one store configuration in step with its server, and preloads framework and
 * applet archives from offline zip paths. Costly helpers are built lazily on first use; the init
 * block forces only the private reporter. Version queries build a signed GrayAppletVersionBatchReq
 * from applet ids and their gray-release configs. The request goes either to the encrypted API,
 * with a fresh uuid that the decrypted reply must echo, or to the plain API. The internal methods
 * compare a server FinApplet with the stored local copy to choose between skipping, repointing and
 * downloading, and they record or unpack what was fetched.
 */
package com.syvonix.lib.applet.modules.store

import android.app.Application
import android.content.Context
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.framework.FrameworkUtil
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.internal.gray.version.GrayAppletVersionConfigHelper
import com.syvonix.lib.applet.internal.report.PrivateReporter
import com.syvonix.lib.applet.internal.verify.InitConfigVerifier
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.DeviceIdHelper
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.modules.common.NetworkUtil
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.ifNullOrEmpty
import com.syvonix.lib.applet.modules.ext.notNull
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import retrofit2.Call as NetCall
import retrofit2.Callback as NetCallback
import retrofit2.Response as NetResponse
import com.syvonix.lib.applet.net.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DecryptInfo
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.sync.FinAppDownloader
import com.syvonix.lib.applet.sync.FinAppInfoManager
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.PreferenceDelegate
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtil
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Each instance is scoped to finStoreConfig. apiServer keys the last-check preference, filters the
 * used applets and is reported with failure events, while storeName selects the storage
 * directories for frameworks and applets.
 */
@Suppress("DEPRECATION")
class FinStoreImpl(
    val application: Application,
    override val finAppConfig: FinAppConfig,
    override val finStoreConfig: FinStoreConfig
) : FinStore {

    /**
     * The reporter is given this store instance. The init block starts it during construction, so
     * unlike the other lazies it is never left unbuilt.
     */
    private val privateReporterLazy = lazy { PrivateReporter(application, finAppConfig, this) }
    private val finAppInfoManagerLazy = lazy { FinAppInfoManager(application, finAppConfig, finStoreConfig) }
    private val finAppDownloaderLazy = lazy { FinAppDownloader(application, finAppConfig, finStoreConfig) }
    private val frameworkManagerLazy = lazy { FrameworkManager(application, finAppConfig) }
    private val licenseConfigManagerLazy = lazy { LicenseConfigManager(application, finStoreConfig) }
    /**
     * Stored in preferences under a key prefixed with apiServer, so each server keeps its own
     * timestamp. The default 0 means "never checked" and skips the one-day gate in
     * intervalCheckForUpdates.
     */
    var lastIntervalCheckForUpdatesTime by PreferenceDelegate(application, "${finStoreConfig.apiServer}_lastIntervalCheckForUpdatesTime", 0L)
    /**
     * Resolved once per instance and then passed as the device id argument to every batch version
     * query.
     */
    private val deviceIdLazy = lazy { DeviceIdHelper(application).getDeviceId() }

    init {
        privateReporter.start()
    }

    /**
     * These getters unwrap the lazies, so the first read of each one constructs its helper.
     */
    override val finAppInfoManager: FinAppInfoManager
        get() = finAppInfoManagerLazy.value

    val finAppDownloader: FinAppDownloader
        get() = finAppDownloaderLazy.value

    val frameworkManager: FrameworkManager
        get() = frameworkManagerLazy.value

    val privateReporter: PrivateReporter
        get() = privateReporterLazy.value

    /**
     * Not cached here: every read calls StoreManager.getInstance(application, false) again.
     */
    val storeDataManager: StoreManager
        get() = StoreManager.getInstance(application, false)

    override val licenseConfigManager: LicenseConfigManager
        get() = licenseConfigManagerLazy.value

    private val deviceId: String
        get() = deviceIdLazy.value

    /**
     * Returns early, sending nothing, when the network is not Wi-Fi, when a previous check is
     * recorded less than a day ago, when no used applet belongs to this apiServer, or when the
     * store is offline. The timestamp is only read here.
     */
    @Deprecated("此方法已知跟小程序检查更新有多进程并发安全问题")
    override fun intervalCheckForUpdates() {
        if (!NetworkUtil.isWifi(application)) {
            FLog.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
            return
        }

        if (lastIntervalCheckForUpdatesTime > 0) {
            // Example: with a last check at 1,000,000 ms and a current time of 50,000,000 ms, the
            // interval is 49,000,000, below 86,400,000, so the method returns.
            val intervalTime = System.currentTimeMillis() - lastIntervalCheckForUpdatesTime
            if (intervalTime < ONE_DAY_MILLIS) {
                FLog.d("FinStoreImpl", "intervalCheckForUpdates : $intervalTime")
                return
            }
        }

        val apiUrl = finStoreConfig.apiServer
        // The applets are filtered by server before take is applied, so the limit counts only this
        // server's applets. A limit of 0 yields an empty list and ends at the next check.
        val usedApplets = FinAppClient.appletApiManager.usedApplets
            .filter { it.apiUrl == apiUrl }
            .take(finAppConfig.appletIntervalUpdateLimit)

        if (usedApplets.isEmpty()) {
            FLog.d("FinStoreImpl", "intervalCheckForUpdates usedApplets is empty")
            return
        }

        // Both request branches hand the parsed GrayAppletVersionBatchResp to this listener. In
        // the encrypted branch that happens only after decryption and the uuid match succeed.
        val usedAppletsListener = GrayAppletBatchCallback(this, apiUrl)
        if (!finStoreConfig.isOffline) {
            if (finStoreConfig.encryptServerData) {
                // This uuid is generated fresh for each request. A reply whose decrypted uuid
                // differs is dropped, so a reply belonging to another request is never applied.
                val uuid = UUID.randomUUID().toString()
                val encryptedServerRest = AppletApiProvider.getEncryptedApi()
                val storeConfigJson = gson.toJson(finStoreConfig)
                val currentDeviceId = deviceId
                val body = GrayAppletVersionBatchReq(usedApplets.map {
                    GrayAppletVersionBatchReqListItem(it.id, GrayAppletVersionConfigHelper.getConfigs(it.id))
                }, Exp())
                body.uuid = uuid
                // The uuid is assigned before generateSignV2 runs, so the body is complete at the
                // moment it is signed.
                body.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

                encryptedServerRest.queryEncryptedGrayAppletVersionBatch(storeConfigJson, currentDeviceId, body)
                    .enqueue(object : NetCallback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {
                        override fun onFailure(call: NetCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, t: Throwable) {
                            FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FLog.e("FinStoreImpl", t.localizedMessage)
                        }

                        override fun onResponse(call: NetCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, response: NetResponse<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>) {
                            if (response.isSuccessful()) {
                                // If data is null or decryption yields null, decryptInfo is null.
                                // The uuid comparison then fails and the reply is only logged.
                                val data = response.body()!!.data
                                val decryptInfo: DecryptInfo<GrayAppletVersionBatchResp>? =
                                    data?.decryptInfo(finStoreConfig.sdkSecret, GrayAppletVersionBatchResp::class.java)
                                // When this comparison is true, decryptInfo is non-null, because
                                // the left side equals a non-null uuid. That is why
                                // decryptInfo.data can be read without a null check.
                                if (decryptInfo?.uuid == uuid) {
                                    usedAppletsListener.onUsedAppletsResp(decryptInfo.data)
                                } else {
                                    FLog.e("FinStoreImpl", "intervalCheckForUpdates，uuid校验失败")
                                }
                            } else {
                                FLog.d("RestUtil", "response is not successful:$response")
                                // The non-2xx reply is converted to ApiError, and its errorMsg is
                                // preferred, with bodyError used when errorMsg is blank. In this
                                // periodic check the failure is only logged and no caller is
                                // notified.
                                val error = ApiError.convert(response)
                                val errorMsg = error.errorMsg
                                FLog.e("FinStoreImpl", Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg).localizedMessage)
                            }
                        }
                    })
            } else {
                // The plain API request carries no uuid and is signed with generateSign instead of
                // generateSignV2. The reply is routed through GrayVersionLogCallback to the same
                // listener.
                val serverRest = AppletApiProvider.getApi()
                val storeConfigJson = gson.toJson(finStoreConfig)
                val currentDeviceId = deviceId
                val body = GrayAppletVersionBatchReq(usedApplets.map {
                    GrayAppletVersionBatchReqListItem(it.id, GrayAppletVersionConfigHelper.getConfigs(it.id))
                }, Exp())
                body.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

                serverRest.queryGrayAppletVersionBatch(storeConfigJson, currentDeviceId, body)
                    .enqueue(GrayVersionLogCallback(usedAppletsListener))
            }
        }
    }

    /**
     * Invokes onCheckFinished exactly once. The init-config check fails with code 10000 and the
     * init-failure string; a blank id fails with code 11000 and the caller's errorMsgResId. Each
     * failure is reported through reportLoadFailure before onCheckFinished(false).
     */
    override fun checkApplet(context: Context, appletId: String, id: String, sequence: Int, appType: String,
                             errorMsgResId: Int, onCheckFinished: (Boolean) -> Unit) {
        val isVerified = InitConfigVerifier.verify(context, finStoreConfig, finAppConfig.initConfigVerifyHandler,
            finAppConfig.finkey)
        if (!isVerified) {
            reportLoadFailure(context, appletId, sequence.orDefault(-1), appType, 10000, R.string.fin_applet_sdk_init_fail)
            onCheckFinished(false)
            return
        }
        if (id.isBlank()) {
            reportLoadFailure(context, appletId, sequence.orDefault(-1), appType, 11000, errorMsgResId)
            onCheckFinished(false)
            return
        }
        onCheckFinished(true)
    }

    /**
     * Every applet is saved to the applet store. Only the "release" type is also added to the
     * used-applet list, under the configured userId.
     */
    internal fun recordReleaseApplet(finApplet: FinApplet) {
        storeDataManager.appletStore().saveApplet(finApplet)
        if (finApplet.appletType == "release") {
            storeDataManager.usedAppletManager().addUsedApplet(finApplet, finAppConfig.userId)
        }
    }

    /**
     * Returns a stored applet only if it looks usable. Blank inputs or a missing record give null.
     * A whole-package applet (no packages) needs a path, a frameworkVersion, a recognised path
     * shape and a file that exists. A split applet needs only a frameworkVersion.
     */
    private fun findLocalApplet(appId: String?, appletType: String?): FinApplet? {
        if (appId.isNullOrBlank() || appletType.isNullOrBlank()) {
            return null
        }
        val localApplet = storeDataManager.appletStore().getApplet(appId, FinAppletType.parse(appletType)) ?: return null
        return if (localApplet.packages.isNullOrEmpty()) {
            val path = localApplet.path
            if (!path.isNullOrEmpty() && localApplet.frameworkVersion != null) {
                // Example: for appId "a1" and type "release", a path containing "a1/release" and
                // ending in "a1.zip" passes. So does any path ending in
                // StorageUtil.STREAMPACKAGE_FILE_SUFFIX; the file must still exist.
                if ((path.contains("$appId/$appletType") && path.endsWith("$appId.zip"))
                    || path.endsWith(StorageUtil.STREAMPACKAGE_FILE_SUFFIX)
                ) {
                    if (File(path).exists()) {
                        return localApplet
                    }
                }
            }
            null
        } else {
            // For split applets the package files themselves are not checked on disk here.
            if (localApplet.frameworkVersion == null) null else localApplet
        }
    }

    /**
     * Resolves the message from resId and records a load-fail event, which reportEvent keeps only
     * for "release". It then notifies finAppManager when one is set, passing the same code and
     * message.
     */
    private fun reportLoadFailure(context: Context, appId: String, sequence: Int, appletType: String, code: Int, resId: Int) {
        val msg = context.getLocalResString(resId)
        reportEvent(appId, "", sequence, appletType, false, "", "", finStoreConfig.apiServer, msg)
        FinAppClient.finAppManager?.onAppletLoadFail(appId, code, msg)
    }

    /**
     * Events for any applet type other than "release" are dropped. The timestamp is taken at the
     * moment of recording.
     */
    private fun reportEvent(appId: String, appVersion: String, baseVersion: Int, appletType: String, isOpen: Boolean, startupParams: String,
                            extra: String, apiServer: String, error: String) {
        if (appletType != "release") {
            return
        }
        eventRecorder.recordLoadFailEvent(appId, appVersion, baseVersion, isOpen, startupParams, extra, apiServer, error, System.currentTimeMillis())
    }


    /**
     * A missing zip fails at once with 11010. Otherwise the whole cacheDir/offline directory is
     * deleted before unzipping. preloadApplet also extracts under cacheDir/offline, so a framework
     * preload clears whatever an earlier preload left there.
     */
    override fun preloadFramework(context: Context, apiServer: String, offlineLibraryPath: String, callback: FinCallback<FrameworkInfo>) {
        val zipFile = File(offlineLibraryPath)
        if (!zipFile.exists()) {
            FLog.e("FinStoreImpl", "preloadFramework zip path don't exist")
            callback.onError(11010, context.getLocalResString(R.string.fin_applet_error_code_preload_framework_file_not_exist))
            return
        }
        val cacheDir = File(context.cacheDir, "offline")
        if (cacheDir.exists()) {
            FileUtil.deleteFile(cacheDir.absolutePath)
        }
        // Dots in the zip's base name become underscores. Example: "framework-1.2.3.zip" extracts
        // to offline/framework-1_2_3.
        val targetDirPath = File(cacheDir, zipFile.nameWithoutExtension.replace(".", "_")).absolutePath
        FLog.d("FinStoreImpl", "preloadFramework,$offlineLibraryPath,$targetDirPath")

        // The third argument is a digest of a fixed string, computed with the same DigestUtil call
        // that preloadApplet uses with its own input. The result of the unzip is handled by
        // FrameworkPreloadCallback, which receives this store, the target directory and the
        // caller's callback.
        ZipUtil.unzip(offlineLibraryPath, targetDirPath, DigestUtil.digest("miniprogramframework"),
            callback = FrameworkPreloadCallback(this, targetDirPath, context, apiServer, callback))
    }

    /**
     * A null data fails with 13013. Otherwise the unzipped package is decompressed into the stream
     * framework file for this storeName and version, and the framework is marked downloaded and
     * its info saved before onSuccess runs.
     */
    internal fun unzipStreamFramework(
        context: Context,
        apiUrl: String,
        apiResponse: ApiResponse<FrameworkInfo>,
        unzipPkgFile: File,
        targetDirPath: String,
        listener: FinCallback<FrameworkInfo>
    ) {
        val frameworkInfo = apiResponse.data
        if (frameworkInfo == null) {
            listener.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
            return
        }
        val storeName = finStoreConfig.storeName
        val version = frameworkInfo.version
        val streamLoadFrameworkFile = StorageUtil.getStreamFrameworkFile(context, storeName, version)
        SdkCoreHolder.getSdkCoreManager().makeDecompress(
            unzipPkgFile.absolutePath,
            streamLoadFrameworkFile.absolutePath
        )
        // The temporary extraction directory is removed before the result is checked, so it is
        // cleaned up on both success and failure.
        FileUtil.deleteFile(targetDirPath)

        val length = streamLoadFrameworkFile.length()
        // File.length() returns 0 for a missing file, so an absent output and an empty output both
        // fail with 13013.
        if (length <= 0L) {
            FLog.e("FinStoreImpl", "preloadStreamLoadFramework unzip fail, length:$length")
            listener.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
            return
        }
        FrameworkUtil.onFrameworkDownloaded(context, storeName, version, null)
        FrameworkUtil.saveFrameworkInfo(context, storeName, frameworkInfo)
        listener.onSuccess(apiResponse.data)
    }

    /**
     * A null data fails with 13013. Otherwise the extracted directory is copied to an archive file
     * keyed by storeName, version and sequence, which is then unzipped. The unzip result goes to a
     * FrameworkCopyCallback that is invoked directly as a function.
     */
    internal fun copyFrameworkToArchive(
        context: Context,
        apiResponse: ApiResponse<FrameworkInfo>,
        unzipPkgDir: File,
        apiUrl: String,
        listener: FinCallback<FrameworkInfo>
    ) {
        val frameworkInfo = apiResponse.data
        if (frameworkInfo == null) {
            listener.onError(13013, context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed))
            return
        }
        // The archive path is built from the application rather than the passed context. Two
        // framework infos with the same version but different sequences therefore get separate
        // archives.
        val archiveFile = StorageUtil.getFrameworkArchiveFile(application, finStoreConfig.storeName, frameworkInfo.version, frameworkInfo.sequence)

        FileUtil.copyFile(unzipPkgDir.absolutePath, archiveFile.absolutePath)
        FLog.d("FinStoreImpl", "copy framework:${archiveFile.absolutePath}")
        FrameworkCopyCallback(apiUrl, listener, apiResponse, context)(
            FrameworkUtil.unzipFramework(context, finStoreConfig, archiveFile, frameworkInfo))
    }

    /**
     * If any release record exists for appId, the method reports onSuccess("") without comparing
     * versions. Otherwise it unzips the offline archive as a "release" applet, and a missing zip
     * fails with 11011.
     */
    override fun preloadApplet(context: Context, appId: String, frameworkInfo: FrameworkInfo, offlineAppletPath: String,
                               callback: FinCallback<String>) {
        val localApplet = storeDataManager.appletStore().getApplet(appId, FinAppletType.RELEASE)
        if (localApplet != null) {
            Log.d("FinStoreImpl", "applet exist")
            callback.onSuccess("")
            return
        }
        FLog.d("FinStoreImpl", "preload applet")
        // This digest of "miniprogram" followed by appId is passed both as the unzip argument and
        // to AppletPreloadCallback, so both steps use the same value.
        val appletZipName = DigestUtil.digest("miniprogram$appId")
        val zipFile = File(offlineAppletPath)
        if (!zipFile.exists()) {
            FLog.e("FinStoreImpl", "preload zip path don't exist")
            callback.onError(11011,
                context.getLocalResString(R.string.fin_applet_error_code_preload_app_file_not_exist).ifNullOrEmpty())
            return
        }
        // Unlike preloadFramework, the offline directory is not cleared first. Example:
        // "demo.v2.zip" extracts to cacheDir/offline/demo_v2.
        val targetDirPath = context.cacheDir.absolutePath + "/offline/" + zipFile.nameWithoutExtension.replace(".", "_")
        FLog.d("FinStoreImpl", "preloadApplet,$offlineAppletPath,$targetDirPath")

        ZipUtil.unzip(offlineAppletPath, targetDirPath, appletZipName,
            callback = AppletPreloadCallback(this, targetDirPath, frameworkInfo, "release",
                appId, context, appletZipName, callback))
    }

    /**
     * Without any network the method fails at once with 10001. Duplicate ids are removed with
     * distinct, so each applet is queried once. Failures reach the caller with 12005 for a
     * transport failure, 12008 for a uuid or decryption mismatch, or the converted ApiError code
     * for an HTTP error.
     */
    override fun downloadApplets(context: Context, appIds: List<String>, needDownloadPkg: Boolean,
                                 callback: FinSimpleCallback<List<AppletDownLoadInfo>>) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            callback.onError(10001, context.getLocalResString(R.string.fin_applet_network_cannot_connect))
            FLog.d("FinStoreImpl", "downloadApplets current network is not work")
            return
        }
        val apiUrl = finStoreConfig.apiServer
        // The listener is fixed to "release" and carries needDownloadPkg. The encrypted branch
        // feeds it through onAppletsResp; the plain branch passes it to GrayVersionListCallback.
        val usedAppletsListener = AppletsDownloadCallback(this, "release",
            apiUrl, callback, needDownloadPkg)
        if (finStoreConfig.encryptServerData) {
            val uuid = UUID.randomUUID().toString()
            val encryptedServerRest = AppletApiProvider.getEncryptedApi()
            val storeConfigJson = gson.toJson(finStoreConfig)
            val currentDeviceId = deviceId

            val body = GrayAppletVersionBatchReq(
                appIds.distinct().map { GrayAppletVersionBatchReqListItem(it, GrayAppletVersionConfigHelper.getConfigs(it)) },
                Exp())
            body.uuid = uuid
            body.generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

            encryptedServerRest.queryEncryptedGrayAppletVersionBatch(storeConfigJson, currentDeviceId, body)
                .enqueue(object : NetCallback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {
                    override fun onFailure(call: NetCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FLog.e("FinStoreImpl", "downloadApplets ${t.localizedMessage}")
                        callback.onError(12005, context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed).ifNullOrEmpty())
                    }

                    override fun onResponse(call: NetCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, response: NetResponse<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>) {
                        if (response.isSuccessful()) {
                            val data = response.body()!!.data
                            val decryptInfo: DecryptInfo<GrayAppletVersionBatchResp>? =
                                data?.decryptInfo(finStoreConfig.sdkSecret, GrayAppletVersionBatchResp::class.java)
                            // A null decryptInfo or a mismatched uuid is reported as a decryption
                            // failure rather than passed on as data.
                            if (decryptInfo?.uuid == uuid) {
                                usedAppletsListener.onAppletsResp(decryptInfo.data)
                            } else {
                                callback.onError(12008, context.getLocalResString(R.string.fin_applet_data_decrypt_failure))
                                FLog.e("FinStoreImpl", "downloadApplets uuid校验失败")
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            // For a non-2xx reply, the error code and message come from ApiError's
                            // context-aware getters. The log message uses errorMsg, falling back
                            // to bodyError when errorMsg is blank.
                            val error = ApiError.convert(response)
                            val errorMsg = error.errorMsg
                            FLog.e("FinStoreImpl", "downloadApplets ${Throwable(if (errorMsg.isBlank()) error.bodyError else errorMsg).localizedMessage}")
                            if (error != null) {
                                callback.onError(error.getErrorLocalCode(context), error.getErrorMsg(context))
                            } else {
                                callback.onError(12005, context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed).ifNullOrEmpty())
                            }
                        }
                    }
                })
        } else {
            val serverRest = AppletApiProvider.getApi()
            val storeConfigJson = gson.toJson(finStoreConfig)
            val currentDeviceId = deviceId

            // Only this plain branch rewrites user ids. When encryptUserId is on, each config
            // keyed "xUserId" with a non-empty value gets the key "encryptedUserId" and the value
            // from encodeContentBySM. Entries with an empty value stay unchanged.
            val body = GrayAppletVersionBatchReq(appIds.distinct().map {
                val list = GrayAppletVersionConfigHelper.getConfigs(it)
                for (config in list) {
                    if (config.key == "xUserId" && finStoreConfig.encryptUserId) {
                        val userId: String = config.value.toString()
                        if (userId.isNotEmpty()) {
                            val encryptedUserId = SdkCoreHolder.getSdkCoreManager().encodeContentBySM(userId)
                            config.key = "encryptedUserId"
                            config.value = encryptedUserId
                        }
                    }
                }
                GrayAppletVersionBatchReqListItem(it, list)
            }, Exp())
            body.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

            serverRest.queryGrayAppletVersionBatch(storeConfigJson, currentDeviceId, body)
                .enqueue(GrayVersionListCallback(usedAppletsListener, callback, context))
        }
    }

    /**
     * Decides whether the server's finApplet differs from the local copy and, if so, downloads it
     * on Wi-Fi only. Whole applets are fetched as one download; split applets start one package
     * download each, all sharing a counter.
     */
    internal fun updateAppletIfNeeded(finApplet: FinApplet, frameworkInfo: FrameworkInfo?) {
        val appId = finApplet.id
        val localApplet = findLocalApplet(appId, finApplet.appletType)
        if (localApplet != null) {
            val needDownloadPkg = finApplet.ftpkgUrl.isNotEmpty()
            // For a local whole-package applet, the download is skipped only if the server applet
            // also has no packages, with equal version and sequence, and matching hashes. When
            // ftpkgUrl is set, either the sha256 or the md5 may match. Otherwise the md5 must
            // match the server value and also the md5 of the file on disk.
            var needDownload = if (localApplet.packages.isNullOrEmpty()) {
                if (needDownloadPkg) {
                    !(finApplet.packages.isNullOrEmpty()
                            && localApplet.version == finApplet.version
                            && localApplet.sequence == finApplet.sequence
                            && (localApplet.ftpkgSha256.notNull() == finApplet.ftpkgSha256 || localApplet.fileMd5.notNull() == finApplet.fileMd5)
                            )
                } else {
                    !(finApplet.packages.isNullOrEmpty()
                            && localApplet.version == finApplet.version
                            && localApplet.sequence == finApplet.sequence
                            && (localApplet.fileMd5.notNull() == finApplet.fileMd5 && localApplet.fileMd5 == FileUtil.getFileMd5(File(localApplet.path)))
                            )
                }
            } else {
                // For a local split applet, a download is needed if the server applet is not
                // split, if version, sequence or md5 differ, or if any server package's hash
                // differs from the local package with the same name. Example: a server package
                // "sub1" that is absent locally compares against null, so it differs whenever its
                // hash is non-null.
                if (needDownloadPkg) {
                    finApplet.packages.isNullOrEmpty()
                            || localApplet.version != finApplet.version
                            || localApplet.sequence != finApplet.sequence
                            || localApplet.fileMd5.notNull() != finApplet.fileMd5
                            || finApplet.packages.any {
                                it.ftpkgSha256 != localApplet.packages.find { localPkg ->
                                    localPkg.name == it.name
                                }?.ftpkgSha256
                            }
                } else {
                    finApplet.packages.isNullOrEmpty()
                            || localApplet.version != finApplet.version
                            || localApplet.sequence != finApplet.sequence
                            || localApplet.fileMd5.notNull() != finApplet.fileMd5
                            || finApplet.packages.any {
                                it.fileMd5 != localApplet.packages.find { localPkg ->
                                    localPkg.name == it.name
                                }?.fileMd5
                            }
                }
            }
            if (!needDownload) {
                FLog.d("FinStoreImpl", "intervalCheckForUpdates the applet already exists, it does not need to be updated, $appId")
                return
            }
        }

        val appletUpdater = AppletPathUpdaterWithFramework(this, localApplet, finApplet, frameworkInfo, appId)
        // Wi-Fi is checked only after the comparison, so a needed update is dropped silently on
        // other networks.
        if (!NetworkUtil.isWifi(application)) {
            FLog.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
            return
        }

        if (finApplet.packages.isNullOrEmpty()) {
            val frameworkVersion = (frameworkInfo?.version).notNull()
            finAppDownloader.downloadApplet(true, finApplet, frameworkVersion, AppletUpdateCallback(appId, appletUpdater))
        } else {
            // The split path ignores the frameworkInfo argument. It reads the version from the
            // stored framework info file and uses "" if that file is missing.
            val frameworkInfoFile = StorageUtil.getFrameworkInfoFile(application, finStoreConfig.storeName)
            val frameworkVersion = Ref.ObjectRef<String>()
            frameworkVersion.element = ""
            if (frameworkInfoFile != null && frameworkInfoFile.exists()) {
                val frameworkInfoJson = frameworkInfoFile.readText()
                frameworkVersion.element = gson.fromJson(frameworkInfoJson, FrameworkInfo::class.java).version
            }
            // Shared counter of finished package downloads
            val finishedCount = Ref.IntRef()
            finishedCount.element = 0

            // The Ref wrappers let every PackageUpdateCallback share and mutate the same version
            // holder and counter, and each callback also gets the same appletUpdater.
            finApplet.packages.forEach {
                finAppDownloader.downloadPackage(
                    true, frameworkVersion.element, finApplet, it,
                    PackageUpdateCallback(it, this, frameworkVersion, finApplet, appId, finishedCount, appletUpdater)
                )
            }
        }
    }

    /**
     * Uses the same comparison as updateAppletIfNeeded and also checks that the extracted files
     * exist. An up-to-date applet reports (true, false). When needDownload is false, the updater
     * is pointed at the local path and (true, true) is reported. Otherwise a whole applet is
     * downloaded, or its main packages are downloaded while the calling thread waits.
     */
    internal fun checkAppletForUpdate(finApplet: FinApplet, needDownload: Boolean, callback: (AppletDownLoadInfo) -> Unit) {
        val appId = finApplet.id
        val localApplet = findLocalApplet(appId, finApplet.appletType)
        if (localApplet != null) {
            val needDownloadPkg = finApplet.ftpkgUrl.isNotEmpty()
            val needUpdate = if (localApplet.packages.isNullOrEmpty()) {
                if (needDownloadPkg) {
                    !(finApplet.packages.isNullOrEmpty()
                            && localApplet.version == finApplet.version
                            && localApplet.sequence == finApplet.sequence
                            && (localApplet.ftpkgSha256.notNull() == finApplet.ftpkgSha256 || localApplet.fileMd5.notNull() == finApplet.fileMd5)
                            )
                } else {
                    !(finApplet.packages.isNullOrEmpty()
                            && localApplet.version == finApplet.version
                            && localApplet.sequence == finApplet.sequence
                            && (localApplet.fileMd5.notNull() == finApplet.fileMd5 && localApplet.fileMd5 == FileUtil.getFileMd5(File(localApplet.path)))
                            )
                }
            } else {
                if (needDownloadPkg) {
                    finApplet.packages.isNullOrEmpty()
                            || localApplet.version != finApplet.version
                            || localApplet.sequence != finApplet.sequence
                            || localApplet.fileMd5.notNull() != finApplet.fileMd5
                            || finApplet.packages.any {
                                it.ftpkgSha256 != localApplet.packages.find { localPkg ->
                                    localPkg.name == it.name
                                }?.ftpkgSha256
                            }
                } else {
                    finApplet.packages.isNullOrEmpty()
                            || localApplet.version != finApplet.version
                            || localApplet.sequence != finApplet.sequence
                            || localApplet.fileMd5.notNull() != finApplet.fileMd5
                            || finApplet.packages.any {
                                it.fileMd5 != localApplet.packages.find { localPkg ->
                                    localPkg.name == it.name
                                }?.fileMd5
                            }
                }
            }
            // 目录被删除时
            val appDirExists = if (!needDownloadPkg) {
                // The directory is built from the local version and the server fileMd5. It is
                // checked for the packages subdirectory for split applets or the applet file
                // otherwise. When ftpkgUrl is set this check is skipped and counts as present.
                val appDirName = StorageUtil.getAppletDirPath(application, finStoreConfig.storeName, appId,
                    finApplet.appletType, localApplet.version, finApplet.fileMd5)
                val subDirName = if (!finApplet.packages.isNullOrEmpty()) FileUtil.getPackagesDirName() else FileUtil.getAppletFileName(appId)
                File(FileUtil.joinPath(appDirName, subDirName)).exists()
            } else {
                true
            }
            // A matching version whose files were deleted still falls through to the download
            // path.
            if (!needUpdate && appDirExists) {
                FLog.d("FinStoreImpl", "checkFinAppletForUpdate the applet already exists, it does not need to be updated, $appId")
                callback.invoke(AppletDownLoadInfo(appId, true, false))
                return
            }
        }

        // Whole-package downloads here pass an empty framework version, unlike
        // updateAppletIfNeeded, which passes frameworkInfo's version.
        val frameworkVersion = ""
        val appletUpdater = AppletPathUpdater(this, localApplet, finApplet, appId)
        if (!needDownload) {
            // This also runs when no local applet exists, in which case the path given is derived
            // from null.
            appletUpdater(localApplet?.path.notNull())
            callback.invoke(AppletDownLoadInfo(appId, true, true))
            return
        }

        if (finApplet.packages.isNullOrEmpty()) {
            finAppDownloader.downloadApplet(true, finApplet, frameworkVersion, AppletDownloadCallback(appId, appletUpdater, callback))
        } else {
            // The latch is created with a count of 1. hasError is shared with every
            // PackageDownloadCallback, and it is read only after the latch is released.
            val countDownLatch = CountDownLatch(1)
            val hasError = AtomicBoolean(false)
            val frameworkInfoFile = StorageUtil.getFrameworkInfoFile(application, finStoreConfig.storeName)
            val localFrameworkVersion = Ref.ObjectRef<String>()
            localFrameworkVersion.element = ""
            if (frameworkInfoFile != null && frameworkInfoFile.exists()) {
                val frameworkInfoJson = frameworkInfoFile.readText()
                localFrameworkVersion.element = gson.fromJson(frameworkInfoJson, FrameworkInfo::class.java).version
            }

            // Only main packages, those whose root is "." or whose name is "__APP__", are fetched
            // here. The other subpackages are left for later.
            finApplet.packages.filter {
                it.root == "." || it.name == "__APP__"
            }.forEach {
                finAppDownloader.downloadPackage(
                    true, localFrameworkVersion.element, finApplet, it,
                    PackageDownloadCallback(it, this, localFrameworkVersion, finApplet, appId, appletUpdater, countDownLatch, hasError)
                )
            }
            FLog.d("FinStoreImpl", "countDownLatch packages count = 1 ")
            try {
                // The calling thread blocks here until the latch reaches zero. An interruption is
                // caught below and reported as (false, true).
                countDownLatch.await()
                if (hasError.get()) {
                    callback.invoke(AppletDownLoadInfo(appId, false, true))
                } else {
                    callback.invoke(AppletDownLoadInfo(appId, true, true))
                }
            } catch (error: Exception) {
                error.printStackTrace()
                callback.invoke(AppletDownLoadInfo(appId, false, true))
                FLog.d("FinStoreImpl", "countDownLatch packages error = ${error.message}")
            }
        }
    }

    companion object {
        /**
         * 86,400,000 ms is one day. It fits in an Int and is widened to Long when compared with
         * the interval.
         */
        private const val ONE_DAY_MILLIS = 86400 * 1000
    }

}
