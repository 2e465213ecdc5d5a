package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * An analytics event: the fields every event reports, its payload and, for custom events, custom_data.
 */
open class Event<T : EventPayload>(
    val api_name: String,
    val title: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    open val api_url: String,
    open val payload: T,
    open val custom_data: JsonObject? = null
)
