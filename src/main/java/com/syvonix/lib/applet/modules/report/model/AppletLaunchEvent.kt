/*
 * Models the applet launch event: each field is kept by the data class and forwarded, in
 * declaration order, to the Event base under the type key applet_launch.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * No custom_data is passed here, so the base's own handling of an absent value for it applies.
 */
internal data class AppletLaunchEvent(override val timestamp: Long,
                                      override val applet_id: String,
                                      override val applet_ver: String,
                                      override val applet_sequence: Int,
                                      override val is_gray: Boolean,
                                      override val basic_pack_version: String,
                                      override val organ_id: String,
                                      override val api_url: String,
                                      override val payload: EventPayload) : Event<EventPayload>("applet_launch", "小程序启动调用", timestamp, applet_id, applet_ver, applet_sequence,
        is_gray, basic_pack_version, organ_id, api_url, payload)
