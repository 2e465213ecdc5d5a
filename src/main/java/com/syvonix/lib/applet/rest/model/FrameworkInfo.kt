package com.syvonix.lib.applet.rest.model

/**
 * The store's latest framework (base library): a zip at downUrl with downMd5, or a stream package
 * at ftpkgUrl with ftpkgSha256.
 */
data class FrameworkInfo(
    val version: String = "",
    val downUrl: String = "",
    val downMd5: String = "",
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null,
    val sequence: Int = 0,
    var password: String? = null
)
