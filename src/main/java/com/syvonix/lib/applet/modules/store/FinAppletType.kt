package com.syvonix.lib.applet.modules.store

/**
 * The build channel of an applet, as the store names it.
 */
enum class FinAppletType(val value: String) {
    RELEASE("release"),
    TRIAL("trial"),
    TEMPORARY("temporary"),
    REVIEW("review"),
    DEVELOPMENT("development"),
    REMOTE_DEBUG("remoteDebug");

    /**
     * parse compares names exactly, so "Release" or null also gives RELEASE.
     */
    companion object {
        /** Unknown names are treated as release. */
        @JvmStatic
        fun parse(value: String?): FinAppletType = values().firstOrNull { it.value == value } ?: RELEASE
    }
}
