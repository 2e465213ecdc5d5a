package com.syvonix.lib.applet.sdk.model

/** The framework that a local-interface handler serves. */
class FetchFrameworkInfo(
    val version: String,
    val downUrl: String,
    val downMd5: String,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?
)
