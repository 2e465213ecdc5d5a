/*
 * Saves an applet under a freshly unpacked path, given as the argument. When there is no stored
 * copy, the fetched applet itself is stamped with the current time and the path and then recorded.
 * Otherwise the stored copy takes over the fetched metadata, the new path and the current time,
 * and that stored copy is recorded instead.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.emptyIfNull

class AppletPathUpdater(
    private val store: FinStoreImpl,
    private val existingApplet: FinApplet?,
    private val fetchedApplet: FinApplet,
    private val appId: String
) : (String) -> Unit {
    override fun invoke(path: String) {
        // Copying the property to a local val lets the null check smart-cast it for the else
        // branch.
        val applet = existingApplet
        if (applet == null) {
            with(fetchedApplet) {
                timeLastUsed = System.currentTimeMillis()
                this.path = path
                store.recordReleaseApplet(this)
            }
        } else {
            // Updating the existing object instead of recording the fetched one keeps any field of
            // the stored applet that is not copied below.
            with(applet) {
                requestType = fetchedApplet.requestType
                // The id comes from the constructor's appId, not from the fetched applet.
                id = appId
                applet.description = fetchedApplet.description
                applet.coreDescription = fetchedApplet.coreDescription
                applet.appletType = fetchedApplet.appletType
                developer = fetchedApplet.developer
                developerStatus = fetchedApplet.developerStatus
                icon = fetchedApplet.icon
                info = fetchedApplet.info
                name = fetchedApplet.name
                thumbnail = fetchedApplet.thumbnail
                timeLastUsed = fetchedApplet.timeLastUsed
                url = fetchedApplet.url
                // This later assignment replaces the value copied two lines up, so the recorded
                // time is the moment of this call.
                timeLastUsed = System.currentTimeMillis()
                version = fetchedApplet.version
                versionDescription = fetchedApplet.versionDescription
                sequence = fetchedApplet.sequence
                // A null fetched MD5 is stored as an empty string rather than null.
                this.fileMd5 = fetchedApplet.fileMd5.emptyIfNull()
                apiUrl = fetchedApplet.apiUrl
                inGrayRelease = fetchedApplet.inGrayRelease
                this.path = path
                isNeedCrt = fetchedApplet.isNeedCrt
                packages = fetchedApplet.packages
                createdBy = fetchedApplet.createdBy
                createdTime = fetchedApplet.createdTime
                wechatLoginInfo = fetchedApplet.wechatLoginInfo
                appTag = fetchedApplet.appTag
                privacySettingType = fetchedApplet.privacySettingType
                packageConfig = fetchedApplet.packageConfig
                extraData = fetchedApplet.extraData
                ftpkgSha256 = fetchedApplet.ftpkgSha256
                ftpkgUrl = fetchedApplet.ftpkgUrl
                preFetchUrl = fetchedApplet.preFetchUrl


                backgroundFetchUrl = fetchedApplet.backgroundFetchUrl
                store.recordReleaseApplet(this)
            }
        }
    }
}
