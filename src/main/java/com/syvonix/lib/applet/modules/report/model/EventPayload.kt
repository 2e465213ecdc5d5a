package com.syvonix.lib.applet.modules.report.model

/**
 * The event-specific parameters of an [Event].
 */
open class EventPayload

/**
 * The parameters of an applet_hide event.
 */
internal class AppletHideEventPayload : EventPayload()
