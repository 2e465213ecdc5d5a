/*
 * Models the event reported when an applet moves to the background, forwarding its fields to Event
 * under the key applet_hide.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Overriding payload as AppletHideEventPayload compiles only if that type is a subtype of
 * EventPayload.
 */
internal data class AppletHideEvent(
        override val timestamp: Long,
        override val applet_id: String,
        override val applet_ver: String,
        override val applet_sequence: Int,
        override val is_gray: Boolean,
        override val basic_pack_version: String,
        override val organ_id: String,
        override val api_url: String,
        override val payload: AppletHideEventPayload,
) : Event<EventPayload>("applet_hide", "小程序切入后台", timestamp, applet_id, applet_ver, applet_sequence, is_gray, basic_pack_version, organ_id, api_url, payload)
