package com.syvonix.lib.applet.sdk.event.handler

import com.syvonix.lib.applet.main.host.Host

/**
 * A plug-in's handler of the events that the applet screen of host hands out (registered with
 * [com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper]).
 */
abstract class ExtFinEventHandler(val host: Host) {
    /** A call of the page; its answer goes to eventHandler. */
    open fun invoke(event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler?) {}

    /** A request of the SDK; an answer, if any, goes to eventHandler's customInvoke. */
    open fun customInvoke(event: String, any: Any?, eventHandler: FinEventHandler?) {}
}
