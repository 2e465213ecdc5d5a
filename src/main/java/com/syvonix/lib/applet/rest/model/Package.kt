package com.syvonix.lib.applet.rest.model

/**
 * One package of an applet split into packages: the main one has root "." (or the name "__APP__").
 */
class Package(
    var name: String = "",
    var root: String? = null,
    var url: String? = null,
    var fileMd5: String? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null
)
