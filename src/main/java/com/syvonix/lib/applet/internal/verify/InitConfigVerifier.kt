package com.syvonix.lib.applet.internal.verify

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.client.InitConfigVerifyHandler
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The SDK's licence check. The licence key (finkey) must be a grant that the licence service signed
 * for this app and the store's SDK key; this build carries no key of the licence service to check a
 * grant against, so no finkey verifies and every store refuses its applets.
 */
internal object InitConfigVerifier {

    fun verify(context: Context, storeConfig: FinStoreConfig, handler: InitConfigVerifyHandler?, finkey: String?): Boolean {
        // A blank key and any other key both fail; only the reason text differs.
        val reason = if (finkey.isNullOrBlank()) "no licence key (finkey)" else "the licence key cannot be verified"
        FLog.e("InitConfigVerifier", "${storeConfig.apiServer}: $reason")
        handler?.onVerifyFailed(storeConfig.apiServer, reason)
        // Always false, after the log and the handler call. A null handler is skipped.
        return false
    }
}
