/*
 * Turns each AppletLoadStrategy callback into one of two loading paths, normal-download or
 * crypt/direct, and decides whether a locally stored FinApplet can replace a network load. Both
 * paths read the cached record from the repository and copy its framework fields into the host's
 * FinAppInfo. They then use needsUpdate and isPackageMissing to choose between loadApplet, which
 * loads from the cache, and the load delegate's network loaders. loadApplet rejects a wrong
 * project type with error 11013; otherwise it waits for the delegate's check before loading from
 * the cache. Cancelling resets the host's loading UI and the controller's loading flags.
 */
package com.syvonix.lib.applet.main.loader

import android.app.Activity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.callback.FinAppletEventCallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.repository.checker.ProjectTypeChecker
import com.syvonix.lib.applet.stats.load.AppletLoadStats
import com.syvonix.lib.applet.utils.UnzipUtils

internal class AppletLoader(
    private val activity: Activity,
    private val host: Host,
    private val finAppletEventCallback: FinAppletEventCallback
) : AppletLoadStrategy {

    /**
     * Captured once at construction, whereas the getters below call host.controller() again on
     * every access.
     */
    private val finAppInfo: FinAppInfo = host.finAppInfo
    private val appletRepository get() = controller.appletRepository()
    private val controller get() = host.controller()
    private val loadDelegate get() = controller.loadDelegate()

    /**
     * The loading layout is touched only for an AppHost, passing !isLaunched() as its second flag.
     * Both controller flags are always cleared, whatever the host type.
     */
    override fun onCancel() {
        host.cancelLoading()
        if (host is AppHost) {
            host.loadingLayout().update(false, !host.isLaunched())
        }
        controller.setLoadState(false, false)
        controller.setLoading(false)
    }

    override fun onStop() {
        onCancel()
    }

    /**
     * Normal, download and cache strategies all share the same cache-first path.
     */
    override fun onLoadNormal() {
        loadNormalDownloadApplet()
    }

    override fun onLoadDownload() {
        loadNormalDownloadApplet()
    }

    override fun onLoadCache() {
        loadNormalDownloadApplet()
    }

    override fun onLoadCrypt() {
        loadCryptApplet()
    }

    /**
     * Load-start stats are recorded here because loadCryptOrDirectDownloadApplet does not record
     * them itself; loadCryptApplet does the same for the crypt case.
     */
    override fun onLoadDirect() {
        AppletLoadStats.onLoadStart(finAppInfo.appId)
        loadCryptOrDirectDownloadApplet(false)
    }

    override fun onLoadCryptDirect() {
        loadCryptApplet()
    }

    /**
     * Takes the crypt path when the app info comes from the manager or the host is a component; in
     * every other case it takes the direct path.
     */
    override fun onLoadAuto() {
        var isFromMgr = false
        if (finAppInfo.isFromManager) {
            isFromMgr = true
        } else if (host.isComponent) {
            isFromMgr = true
        }
        loadCryptOrDirectDownloadApplet(isFromMgr)
    }

    private fun loadCryptApplet() {
        AppletLoadStats.onLoadStart(finAppInfo.appId)
        loadCryptOrDirectDownloadApplet(true)
    }

    private fun loadNormalDownloadApplet() {
        AppletLoadStats.onLoadStart(finAppInfo.appId)
        // Reading the cached record also seeds finAppInfo with its framework version, framework
        // info and offline-web flag, even when the cache is later rejected.
        val cachedFinApplet = appletRepository.getApplet(finAppInfo.appId, finAppInfo.appType)
        cachedFinApplet?.apply {
            finAppInfo.frameworkVersion = this.frameworkVersion
            finAppInfo.frameworkInfo = this.frameworkInfo
            finAppInfo.isOfflineWeb = this.isOfflineWeb
        }

        //1、cachedFinApplet != null
        //2、!needsUpdate(cachedFinApplet, finAppInfo)
        //3、!isPackageMissing(cachedFinApplet, finAppInfo)
        if (cachedFinApplet != null
            && !needsUpdate(cachedFinApplet, finAppInfo)
            && !isPackageMissing(cachedFinApplet, finAppInfo)
        ) {
            FLog.d("FinAppletLoadEntry", "loadNormalDownloadApplet, load with cache")
            val pm = host.appContext().packageManager
            var hasMainPkg = false
            // A single-package record counts as a cache hit when its ftpkg URL is set and the
            // ftpkg file exists. A multi-package record counts as a hit when the first package has
            // a URL and any package file exists.
            if (cachedFinApplet.packages.isNullOrEmpty()) {
                if (cachedFinApplet.ftpkgUrl.hasText()) {
                    if (pm.ftpkgFile().exists()) {
                        hasMainPkg = true
                        AppletLoadStats.markCacheHit()
                    }
                }
                if (hasMainPkg) {
                    AppletLoadStats.setUseCache(finAppInfo.appId, true)
                }
            } else {
                if (cachedFinApplet.packages!![0].ftpkgUrl.hasText()) {
                    for (pkgInfo in cachedFinApplet.packages!!) {
                        if (pm.packageFile(pkgInfo.name).exists()) {
                            hasMainPkg = true
                            break
                        }
                    }
                    if (hasMainPkg) {
                        AppletLoadStats.markCacheHit()
                        AppletLoadStats.setUseCache(finAppInfo.appId, true)
                    }
                }
            }
            // Runs whether or not hasMainPkg was set, for example for a record with no ftpkg URL;
            // only the stats differ.
            loadApplet(cachedFinApplet, finAppInfo)

        } else {
            FLog.d("FinAppletLoadEntry", "loadNormalDownloadApplet, load without cache")
            // Reached when there is no cached record, an update is needed or a package is missing.
            loadDelegate.loadNormal(finAppletEventCallback)
        }
    }

    private fun loadCryptOrDirectDownloadApplet(crypt: Boolean) {
        val cachedFinApplet = appletRepository.getApplet(finAppInfo.appId, finAppInfo.appType)
        cachedFinApplet?.apply {
            finAppInfo.frameworkVersion = this.frameworkVersion
            finAppInfo.frameworkInfo = this.frameworkInfo
        }

        if (cachedFinApplet != null
            && !needsUpdate(cachedFinApplet, finAppInfo)
            && !isPackageMissing(cachedFinApplet, finAppInfo)
        ) {
            //load with cache
            FLog.d("FinAppletLoadEntry", "loadCryptOrDirectDownloadApplet, crypt:$crypt, load whit cache")
            loadApplet(cachedFinApplet, finAppInfo)
        } else {
            //load without cache
            FLog.d("FinAppletLoadEntry", "loadCryptOrDirectDownloadApplet, crypt:$crypt, load without cache")
            // With no usable cache, the crypt flag alone picks the delegate's loader.
            if (crypt) {
                loadDelegate.loadCrypt(finAppletEventCallback)
            } else {
                loadDelegate.loadDirect(finAppletEventCallback)
            }
        }
    }

    /**
     * True means the cache cannot be used. Offline web applets also need an unzipped copy whose
     * type and ftpkg SHA-256 match the cached record.
     */
    private fun isPackageMissing(cachedFinApplet: FinApplet, info: FinAppInfo): Boolean {
        val pm = host.appContext().packageManager

        if (cachedFinApplet.packages.isNullOrEmpty()) {
            // Worked cases: a URL with no ftpkg file gives true, and no URL on a non-offline
            // applet gives false. An offline applet gives true unless unzipped info exists and
            // both its type and its SHA-256 match the record.
            return when {
                cachedFinApplet.ftpkgUrl.hasText() && !pm.ftpkgFile().exists() -> true
                !cachedFinApplet.isOfflineWeb -> false
                else -> {
                    val cache = UnzipUtils.getUnzippedInfo(
                        activity,
                        info.finStoreConfig.storeName,
                        info.frameworkVersion,
                        info.appId
                    )
                    cache == null || (cache.appType == cachedFinApplet.appletType &&
                        cache.appFtpkgSha256 == cachedFinApplet.ftpkgSha256).not()
                }
            }
        } else {
            return when {
                // Multi-package: the cache counts as missing only if the first package has a URL
                // and none of the listed package files exist. If the first package has no URL, the
                // result is always false.
                cachedFinApplet.packages!![0].ftpkgUrl.hasText() -> {
                    var found = false
                    for (pkgInfo in cachedFinApplet.packages!!) {
                        if (pm.packageFile(pkgInfo.name).exists()) {
                            found = true
                            break
                        }
                    }
                    found.not()
                }
                else -> {
                    false
                }
            }
        }
    }

    private fun needsUpdate(cachedApplet: FinApplet, appInfo: FinAppInfo): Boolean {
        // Force update wins over everything, and local-interface applets never update. Temporary,
        // remote-debug and review types compare sequence, while trial and development types
        // compare codeId. For example, a trial applet whose codeId differs from the cached one
        // returns true, and any other type returns false.
        if (appInfo.isForceUpdate) {
            return true
        }
        if (appInfo.isLocalInterfaceApplet) {
            return false
        }
        var needUpdate = false
        if (appInfo.appType == FinAppletType.TEMPORARY.value ||
            appInfo.appType == FinAppletType.REMOTE_DEBUG.value
            || appInfo.appType == FinAppletType.REVIEW.value
        ) {
            needUpdate = appInfo.sequence != cachedApplet.sequence
        }
        if (!needUpdate && (appInfo.appType == FinAppletType.TRIAL.value
                    || appInfo.appType == FinAppletType.DEVELOPMENT.value)
        ) {
            needUpdate = appInfo.codeId != cachedApplet.codeId
        }
        return needUpdate
    }

    private fun loadApplet(finApplet: FinApplet, appInfo: FinAppInfo) {
        // A wrong project type for this host fails with error 11013 and skips the delegate check
        // entirely.
        if (ProjectTypeChecker.isIncorrect(host.isComponent, appInfo._componentAllowLoadApplet, finApplet)) {
            loadDelegate.onLoadError(
                Error(
                    11013,
                    "",
                    activity.getString(R.string.fat_incorrect_project_type, finApplet.projectType)
                ), false
            )
        } else loadDelegate.check(finAppletEventCallback) {
            // beforeLoadApplet, once the store's licence check has passed
            FinAppProcessClient.appletLoadingCallback?.apply {
                // Custom content is decided from info built out of the cached applet, not from the
                // host's finAppInfo, and is posted to the UI thread.
                val finAppInfo = finApplet.toFinAppInfo()
                if (this.shouldShowCustomContent(finAppInfo)) {
                    activity.runOnUiThread {
                        this.showCustomContent(finAppInfo, activity, FinAppProcessClient.AppletCustomContentHandler())
                    }
                }
            }
            // The controller is flagged as loading from cache before the cached load starts.
            controller.setLoadFromCache(true)
            loadDelegate.loadFromCache(finApplet, finAppletEventCallback)
        }
    }
}
