package com.syvonix.lib.applet.client

/**
 * Told by the SDK when its init config (the licence key) does not verify for a store.
 */
interface InitConfigVerifyHandler {
    /**
     * apiServer names the failing store; reason is readable text for logs or the user.
     */
    fun onVerifyFailed(apiServer: String, reason: String)
}
