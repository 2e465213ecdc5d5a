package com.syvonix.lib.applet.main.loader

/** The ways an applet can be loaded: from the cache or the store, plainly, encrypted or directly. */
interface AppletLoadStrategy {
    /**
     * Each method runs one way of loading. Host.startApplet calls onLoadNormal.
     */
    fun onCancel()

    fun onStop()

    fun onLoadNormal()

    fun onLoadDownload()

    fun onLoadCache()

    fun onLoadCrypt()

    fun onLoadDirect()

    fun onLoadCryptDirect()

    fun onLoadAuto()
}
