/*
 * Models for the store's batch version query. The request lists applets by id, each with its
 * config items. It signs the comma-joined ids with its timestamp, and the uuid too in the V2 form.
 * Each answered item is turned into a FinApplet together with the local context the caller
 * supplies.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.internal.gray.version.ConfigItem
import com.syvonix.lib.applet.sign.SignUtils

/** Experiment settings sent with a batch query. */
class Exp

/**
 * One applet in the query; its configs travel with it but are not part of either signature, which
 * covers only the ids.
 */
class GrayAppletVersionBatchReqListItem(val appId: String, val configs: List<ConfigItem>)

/**
 * Asks the store for the current (gray-release aware) version of each applet.
 */
class GrayAppletVersionBatchReq(val appletList: List<GrayAppletVersionBatchReqListItem>, val exp: Exp) : BaseReq() {

    /**
     * Neither configs nor exp enter the sign, so the store checks only the ids and the timestamp;
     * call this before sending, since it fills the sign that BaseReq holds.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        setSign(SignUtils.sign(sdkSecret, encryptionType, "appIds=${appIds()}", "timestamp=$timestamp"))
    }

    /** The encrypted query also signs its uuid, which the store echoes inside the encrypted answer. */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        // The fields go to SignUtils in this order (appIds, timestamp, uuid), and the store must
        // join them in the same order to check the sign.
        setSign(SignUtils.sign(sdkSecret, encryptionType, "appIds=${appIds()}", "timestamp=$timestamp", "uuid=$uuid"))
    }

    /**
     * The order of appletList is kept, so ids "a" then "b" give "a,b", and reordering the list
     * changes the sign.
     */
    private fun appIds() = appletList.joinToString(",") { it.appId }
}

/**
 * The list is null when the store sends no succDataList.
 */
class GrayAppletVersionBatchResp(val succDataList: List<Item>? = null) {

    /** One applet's current version as the store serves it. */
    class Item(
        val appId: String? = null,
        val name: String? = null,
        val description: String? = null,
        val projectType: Int = 0,
        val icon: String? = null,
        val version: String? = null,
        val sequence: Int = 0,
        val groupId: String? = null,
        val inGrayRelease: Boolean = false,
        val frameworkVersion: String? = null,
        val url: String? = null,
        val fileMd5: String? = null,
        val ftpkgUrl: String? = null,
        val ftpkgSha256: String? = null,
        val packages: List<Package>? = null
    ) {
        /**
         * Copies the store's fields and adds what only the caller knows: the start path, API
         * server, applet type, request type, extra data and code id.
         */
        fun toFinApplet(
            path: String?,
            frameworkInfo: FrameworkInfo?,
            apiServer: String,
            appletType: String,
            requestType: String?,
            extraData: Map<String, Any>?,
            codeId: String?
        ): FinApplet = FinApplet().also {
            // A missing appId becomes "" rather than null.
            it.id = appId.orEmpty()
            it.name = name
            it.description = description
            it.projectType = projectType
            it.icon = icon
            it.version = version
            it.sequence = sequence
            it.groupId = groupId
            it.inGrayRelease = inGrayRelease
            // The item's own framework version wins; otherwise that of frameworkInfo is used, and
            // it stays null when both are missing.
            it.frameworkVersion = frameworkVersion ?: frameworkInfo?.version
            it.frameworkInfo = frameworkInfo
            it.url = url
            it.fileMd5 = fileMd5
            // A null ftpkgUrl becomes "", and FinAppDownloader.downloadApplet tests isNotEmpty on
            // it to choose between the stream package and the zip.
            it.ftpkgUrl = ftpkgUrl.orEmpty()
            it.ftpkgSha256 = ftpkgSha256
            it.packages = packages.orEmpty()
            it.path = path.orEmpty()
            it.apiUrl = apiServer
            it.appletType = appletType
            it.requestType = requestType
            it.extraData = extraData
            it.codeId = codeId
        }
    }
}
