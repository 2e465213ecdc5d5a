package com.syvonix.lib.applet.modules.common

/**
 * JSON through the SDK's Gson.
 */
object GSon {
    fun <T> fromJson(json: String, cls: Class<T>): T = gSon.fromJson(json, cls)

    fun toJson(src: Any?): String = gSon.toJson(src)
}
