package com.syvonix.lib.applet.stats.load

/**
 * Counts applet loads: the current one's start and whether the cache served it.
 */
object AppletLoadStats {
    var loadingAppId: String? = null
        private set
    var loadStartTime = 0L
        private set
    var cacheHits = 0
        private set
    /**
     * Keyed by appId; the latest call wins.
     */
    val usedCache = HashMap<String, Boolean>()

    /**
     * A new load replaces the previous app id and start time. cacheHits is never reset here.
     */
    fun onLoadStart(appId: String) {
        loadingAppId = appId
        loadStartTime = System.currentTimeMillis()
    }

    fun markCacheHit() {
        cacheHits++
    }

    fun setUseCache(appId: String, used: Boolean) {
        usedCache[appId] = used
    }
}
