package com.syvonix.lib.applet.core.sdk

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

/**
 * The SDK core shared by the whole SDK.
 */
object SdkCoreHolder {
    /**
     * Built once, on first use. Kotlin's lazy is synchronized by default, so all threads get the
     * same manager.
     */
    private val manager by lazy { FinClipSDKCoreManager.Builder().build() }

    @JvmStatic
    fun getSdkCoreManager(): FinClipSDKCoreManager = manager
}
