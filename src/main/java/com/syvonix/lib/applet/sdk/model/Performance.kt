package com.syvonix.lib.applet.sdk.model

/** One measured step of an applet, in ms. */
class Performance(
    val name: String = "",
    val entryType: String? = null,
    var startTime: Long = 0,
    var duration: Long = 0
)
