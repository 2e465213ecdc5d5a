package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.runOnThreadPool
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import java.util.concurrent.CountDownLatch

/**
 * The answer to a batch download: each applet it names is checked, downloaded when needed, and its
 * result collected; the callback gets all results at once.
 */
class AppletsDownloadCallback(
    private val store: FinStoreImpl,
    private val appletType: String,
    private val apiUrl: String,
    private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    private val needDownloadPkg: Boolean
) : GrayAppletBatchHandler {

    fun onAppletsResp(data: GrayAppletVersionBatchResp?) {
        // A null answer or list gives an empty result list, still reported through onSuccess.
        val items = data?.succDataList.orEmpty()
        // checkAppletForUpdate may wait for a download, so the applets are checked off the caller's thread.
        runOnThreadPool {
            // Applets are checked one after another, and results keep the order of items.
            val results = items.map { item ->
                val applet = item.toFinApplet(null, null, apiUrl, appletType, IFinAppletRequest.Type.REMOTE.name, null, null)
                val latch = CountDownLatch(1)
                // A placeholder until the check's callback replaces it.
                var result = AppletDownLoadInfo(applet.id, false, false)
                store.checkAppletForUpdate(applet, needDownloadPkg) {
                    result = it
                    latch.countDown()
                }
                // Blocks this pool thread until the check calls back; the countDown/await pair
                // also makes result, written by the callback, visible here.
                latch.await()
                result
            }
            callback.onSuccess(results)
        }
    }

    override fun handle(data: GrayAppletVersionBatchResp?) = onAppletsResp(data)
}
