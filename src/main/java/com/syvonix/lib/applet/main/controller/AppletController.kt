package com.syvonix.lib.applet.main.controller

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import android.content.Context
import java.io.File

/**
 * The load state of a host's applet, with the repository and the load delegate it loads through.
 */
class AppletController(private val host: Host) {
    private val repository = AppletRepository(host.activity)
    private val loadDelegate = LoadDelegate(host, this)

    var isLoading = false
        private set
    var isLoaded = false
        private set
    var isLoadSucceeded = false
        private set
    var isLoadFromCache = false
        private set

    fun appletRepository() = repository

    fun loadDelegate() = loadDelegate

    fun setLoadState(loaded: Boolean, succeeded: Boolean) {
        isLoaded = loaded
        isLoadSucceeded = succeeded
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    fun setLoadFromCache(fromCache: Boolean) {
        isLoadFromCache = fromCache
    }

    /** Takes a new start of the same host; true when it asks for another applet or build than the loaded one. */
    fun updateAppInfo(finAppInfo: FinAppInfo): Boolean {
        val old = host.finAppInfo
        val changed = old.appId != finAppInfo.appId || old.appType != finAppInfo.appType || finAppInfo.isForceUpdate
        old.startParams = finAppInfo.startParams
        return changed
    }
}

/** The installed applets, as the store recorded them. */
class AppletRepository(private val context: Context) {
    fun getApplet(appId: String, appType: String?): FinApplet? =
        StoreManager.getInstance(context, false).appletStore().getApplet(appId, FinAppletType.parse(appType))
}

/** The host's applet's installed package files. */
class AppContext(private val host: Host) {
    val packageManager = AppletPackageManager(host)
}

class AppletPackageManager(private val host: Host) {
    private fun appletDir(): File {
        val info = host.finAppInfo
        val applet = host.controller().appletRepository().getApplet(info.appId, info.appType)
        return File(
            StorageUtil.getAppletDirPath(
                host.activity, info.finStoreConfig.storeName, info.appId, applet?.appletType ?: info.appType,
                applet?.version, applet?.fileMd5
            )
        )
    }

    /** The applet's stream package. */
    fun ftpkgFile(): File = File(appletDir(), host.appId + StorageUtil.STREAMPACKAGE_FILE_SUFFIX)

    /** One package of an applet split into packages. */
    fun packageFile(name: String): File = File(File(appletDir(), FileUtil.getPackagesDirName()), "$name.zip")
}
