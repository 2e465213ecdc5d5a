package com.syvonix.lib.applet.jsbridge

/** Serves the calls of a page's script to the SDK. */
interface JSBridgeListener {
    fun getBridgeTag(): String

    fun invokeSync(event: String?, jsonParams: String?): String?

    fun invokeCallback(callbackId: String?, result: String?)

    /**
     * Unlike invokeCallback and publish, an async call always carries a callbackId.
     */
    fun invokeAsync(event: String?, jsonParams: String?, callbackId: String)

    fun publish(event: String?, jsonParams: String?, callbackId: String?)
}
