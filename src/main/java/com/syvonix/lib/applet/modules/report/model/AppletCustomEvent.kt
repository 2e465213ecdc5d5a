/*
 * Models a custom report event: every constructor value goes, unchanged and in order, to the Event
 * base under the fixed type key custom_event.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * Unlike the hide and launch events, this one also hands a caller-built JsonObject, custom_data,
 * to the base.
 */
internal data class AppletCustomEvent(
        override val timestamp: Long,
        override val applet_id: String,
        override val applet_ver: String,
        override val applet_sequence: Int,
        override val is_gray: Boolean,
        override val basic_pack_version: String,
        override val organ_id: String,
        override val api_url: String,
        override val payload: EventPayload,
        override val custom_data: JsonObject) : Event<EventPayload>("custom_event", "自定义事件", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload, custom_data)
