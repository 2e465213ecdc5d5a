package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.netdisk.NetDiskManager

/**
 * One applet store (server) and the credentials the SDK uses with it.
 */
class FinStoreConfig {
    /**
     * Names the store's folders on the device. A blank name is replaced at init by a digest of
     * apiServer.
     */
    var storeName: String = ""
    /**
     * Stores are keyed by this, so each config needs its own server.
     */
    var apiServer: String = ""
    var sdkKey: String = ""
    var sdkSecret: String = ""
    var fingerprint: String = ""
    var cryptType: String = "MD5"
    var encryptServerData: Boolean = false
    var isOffline: Boolean = false
    var encryptUserId: Boolean = false
    var enablePreloadFramework: Boolean = false
    /** The size of each slice of a file uploaded to the store's net disk. */
    var netDiskUploadSliceSize: Int = NetDiskManager.UPLOAD_SLICE_SIZE_DEFAULT
}
