package com.syvonix.lib.applet.page.view

/** What the applet is using now, as the capsule shows it. */
enum class UsingType {
    LOCATION,
    /**
     * The microphone in use.
     */
    RECORD
}
