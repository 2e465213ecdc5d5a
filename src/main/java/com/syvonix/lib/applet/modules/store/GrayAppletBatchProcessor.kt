/*
 * Handles a batch response of gray-release versions. Each returned item whose app already has a
 * used applet locally is turned into an applet record, and each record is then brought up to date
 * along one of three paths. Offline web applets are updated against a placeholder framework
 * version. Applets are updated directly when framework preloading is enabled. Otherwise the
 * framework is loaded first, with a preload callback that receives the applet and this processor.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.ext.emptyIfNull
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp

class GrayAppletBatchProcessor(
    val runner: GrayAppletBatchRunner,
    private val response: GrayAppletVersionBatchResp?
) : (AsyncContext<FinStoreImpl>) -> Unit {
    override fun invoke(async: AsyncContext<FinStoreImpl>) {
        with(runner) {
            // Items with no locally used applet are dropped by mapNotNull, so the batch only
            // refreshes applets that are already known. A null response or null list yields null.
            val finApplets = response?.succDataList?.mapNotNull { item ->
                FinAppClient.appletApiManager.getUsedApplet(item.appId.emptyIfNull())?.run {
                    item.toFinApplet(
                        null, this.frameworkInfo,
                        store.finStoreConfig.apiServer,
                        this.appletType.emptyIfNull(),
                        runner.requestType, this.extraData,
                        null
                    )
                }
            }
            // The check time is stamped before any result is examined, so an empty or null batch
            // still counts as a completed check.
            store.lastIntervalCheckForUpdatesTime = System.currentTimeMillis()
            finApplets?.takeIf { it.isNotEmpty() }?.let {
                for (fetchedApplet in it) {
                    when {
                        fetchedApplet.isOfflineWeb -> {
                            store.updateAppletIfNeeded(
                                fetchedApplet,
                                FrameworkInfo(
                                    version = "0.0.0"
                                )
                            )
                        }
                        store.finStoreConfig.enablePreloadFramework -> {
                            store.updateAppletIfNeeded(fetchedApplet, null)
                        }
                        else -> {
                            // The false argument and the applet's extraData go to the framework
                            // manager. Load failures are handed to the shared
                            // PreloadFailureHandler.
                            store.frameworkManager.loadFramework(
                                fetchedApplet,
                                store.finStoreConfig,
                                false,
                                fetchedApplet.extraData,
                                AppletPreloadCallback(fetchedApplet, this@GrayAppletBatchProcessor),
                                PreloadFailureHandler
                            )
                        }
                    }
                }
            } ?: FLog.d("FinStoreImpl", "finApplets is $finApplets")
        }
    }
}
