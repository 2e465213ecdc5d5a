package com.syvonix.lib.applet.sdk.event.handler

/**
 * The SDK's side of an event it handed to a plug-in: the plug-in answers the call through [invoke]
 * and asks the SDK for more through [customInvoke].
 */
interface FinEventHandler {
    /** The answer to event: null for success, a String for a failure, or what the event makes. */
    fun invoke(event: String, callbackId: String?, result: Any?)

    /** A plug-in's own request to the SDK; what the SDK gives back, or null. */
    fun customInvoke(event: String, data: Any?): Any?
}
