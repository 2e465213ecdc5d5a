package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

/** Applies a gray-version batch answer to the store's used applets. */
interface GrayAppletBatchRunner {
    val store: FinStoreImpl
    val requestType: String?

    fun process(data: GrayAppletVersionBatchResp?)
}

/** Takes the gray-version batch answer that a caller waits for. */
interface GrayAppletBatchHandler {
    fun handle(data: GrayAppletVersionBatchResp?)
}

/**
 * The periodic update check's answer: the used applets it names are updated in the background.
 */
class GrayAppletBatchCallback(override val store: FinStoreImpl, val apiUrl: String) : GrayAppletBatchRunner {
    override val requestType: String? = IFinAppletRequest.Type.REMOTE.name

    fun onUsedAppletsResp(data: GrayAppletVersionBatchResp?) = process(data)

    override fun process(data: GrayAppletVersionBatchResp?) {
        // Hands the answer to a GrayAppletBatchProcessor through the store's doAsync, so process
        // can return before any used applet is updated.
        store.doAsync(GrayAppletBatchProcessor(this, data))
    }
}
