/*
 * Holds one applet's store description together with its record on the device, and turns it into
 * the FinAppInfo that a screen opens. StoreManager saves it whole as JSON through Gson, so each
 * field here is stored and read back.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package

/**
 * An applet as the store describes it and as it is recorded on the device once installed (path).
 */
class FinApplet {
    var id: String = ""
    var name: String? = null
    var icon: String? = null
    var description: String? = null
    var coreDescription: String? = null
    var developer: String? = null
    var developerStatus: Int = 0
    var info: Any? = null
    var thumbnail: String? = null
    var url: String? = null
    var version: String? = null
    var versionDescription: String? = null
    var sequence: Int = 0
    var codeId: String? = null
    var appletType: String? = null
    var requestType: String? = null
    var projectType: Int = 0
    var inGrayRelease: Boolean = false
    var groupId: String? = null
    var apiUrl: String? = null
    var frameworkVersion: String? = null
    var frameworkInfo: FrameworkInfo? = null
    var isOfflineWeb: Boolean = false
    var fileMd5: String? = null
    var ftpkgUrl: String = ""
    var ftpkgSha256: String? = null
    var packages: List<Package> = emptyList()
    var path: String = ""
    var timeLastUsed: Long = 0
    var isNeedCrt: Boolean = false
    var createdBy: String? = null
    var createdTime: Long = 0
    var wechatLoginInfo: Any? = null
    var appTag: String? = null
    var privacySettingType: Int = 0
    var packageConfig: Any? = null
    var extraData: Map<String, Any>? = null
    var preFetchUrl: String? = null
    var backgroundFetchUrl: String? = null

    /**
     * Computed with no backing field, so Gson neither stores nor reads it; it follows requestType
     * with the same test as FinAppInfo.isLocalInterfaceApplet.
     */
    val isLocalInterfaceApplet: Boolean
        get() = requestType == "LOCAL_INTERFACE"

    /**
     * Carries only the id, the type, the request type and the extraData map itself, which is
     * shared, not copied. Name, icon and the rest stay unset, so a FinAppInfo made here and turned
     * back by toFinApplet has no name or icon.
     */
    fun toFinAppInfo(): FinAppInfo = FinAppInfo().also {
        it.appId = id
        it.appType = appletType
        it.requestType = requestType
        it.extraData = extraData
    }
}
