package com.syvonix.lib.applet.model

/** One applet's result in a batch download: whether it is installed, and whether it was updated. */
data class AppletDownLoadInfo(val appId: String, val success: Boolean, val updated: Boolean)
