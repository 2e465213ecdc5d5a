package com.syvonix.lib.applet.model

/** A call from the applet's script: the API's name, its JSON parameters and the page's callback id. */
class Event(val event: String?, val params: String?, val callbackId: String = "")
