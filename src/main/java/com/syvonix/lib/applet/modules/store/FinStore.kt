/*
 * The operations one applet store offers. Every operation returns Unit and hands back its outcome
 * through a callback or a lambda.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.LicenseConfigManager
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.sync.FinAppInfoManager

/**
 * One applet store (server): checks, downloads, preloads and updates its applets and framework.
 */
interface FinStore {
    val finAppConfig: FinAppConfig
    val finStoreConfig: FinStoreConfig
    val finAppInfoManager: FinAppInfoManager
    val licenseConfigManager: LicenseConfigManager

    fun intervalCheckForUpdates()

    /**
     * The outcome comes only as the Boolean passed to onCheckFinished.
     */
    fun checkApplet(
        context: Context, appletId: String, id: String, sequence: Int, appType: String, errorMsgResId: Int,
        onCheckFinished: (Boolean) -> Unit
    )

    fun preloadFramework(context: Context, apiServer: String, offlineLibraryPath: String, callback: FinCallback<FrameworkInfo>)

    fun preloadApplet(
        context: Context, appId: String, frameworkInfo: FrameworkInfo, offlineAppletPath: String, callback: FinCallback<String>
    )

    /**
     * needDownloadPkg is passed on to say whether packages are downloaded; callback gets the
     * results as a single list.
     */
    fun downloadApplets(
        context: Context, appIds: List<String>, needDownloadPkg: Boolean, callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    )
}
