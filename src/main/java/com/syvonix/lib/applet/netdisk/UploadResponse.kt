package com.syvonix.lib.applet.netdisk

/** The id of a file uploaded to the store's net disk. */
class UploadResponse(val resourceId: String?)

/** The store's answer to a sliced upload: the file's path once its last slice is in. */
class NetDiskUploadResponse(val path: String? = null)

/** The store's answer to the legacy single-part upload. */
class NetDiskOldUploadResponse(val resourceID: String? = null)
