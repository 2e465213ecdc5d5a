/*
 * Stores an applet under a freshly unpacked path and, unless the applet is an offline web applet,
 * attaches the given framework info to it. When there is no stored copy, the fetched applet is
 * stamped with the current time and the path and then recorded. Otherwise the stored copy takes
 * over the fetched metadata, the path and the current time before it is recorded. A null framework
 * info leaves the applet's existing value as it was.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.emptyIfNull
import com.syvonix.lib.applet.rest.model.FrameworkInfo

class AppletPathUpdaterWithFramework(
    private val store: FinStoreImpl,
    private val existingApplet: FinApplet?,
    private val fetchedApplet: FinApplet,
    private val frameworkInfo: FrameworkInfo?,
    private val appId: String
) : (String) -> Unit {
    override fun invoke(path: String) {
        val applet = existingApplet
        if (applet == null) {
            with(fetchedApplet) {
                // Offline web applets never receive the framework info here. For other applets a
                // null argument is skipped by let, so an earlier value is not cleared.
                if (!isOfflineWeb) {
                    // The labelled this selects the constructor property, because inside
                    // with(fetchedApplet) the bare name would resolve to the applet's own
                    // frameworkInfo.
                    this@AppletPathUpdaterWithFramework.frameworkInfo?.let {
                        this.frameworkInfo = it
                    }
                }
                timeLastUsed = System.currentTimeMillis()
                this.path = path
                store.recordReleaseApplet(this)
            }
        } else {
            with(applet) {
                requestType = fetchedApplet.requestType
                id = appId
                description = fetchedApplet.description
                coreDescription = fetchedApplet.coreDescription
                appletType = fetchedApplet.appletType
                developer = fetchedApplet.developer
                developerStatus = fetchedApplet.developerStatus
                icon = fetchedApplet.icon
                info = fetchedApplet.info
                name = fetchedApplet.name
                thumbnail = fetchedApplet.thumbnail
                timeLastUsed = fetchedApplet.timeLastUsed
                url = fetchedApplet.url
                // As in the plain updater, the current time overrides the timeLastUsed just
                // copied.
                timeLastUsed = System.currentTimeMillis()
                version = fetchedApplet.version
                versionDescription = fetchedApplet.versionDescription
                sequence = fetchedApplet.sequence
                this.fileMd5 = fetchedApplet.fileMd5.emptyIfNull()
                apiUrl = fetchedApplet.apiUrl
                // The check reads the stored copy's own flag, which is not assigned anywhere in
                // this branch.
                if (!applet.isOfflineWeb) {
                    this@AppletPathUpdaterWithFramework.frameworkInfo?.let {
                        applet.frameworkInfo = it
                    }
                }
                inGrayRelease = fetchedApplet.inGrayRelease
                this.path = path
                isNeedCrt = fetchedApplet.isNeedCrt
                preFetchUrl = fetchedApplet.preFetchUrl
                backgroundFetchUrl = fetchedApplet.backgroundFetchUrl
                packages = fetchedApplet.packages

                createdBy = fetchedApplet.createdBy
                createdTime = fetchedApplet.createdTime
                wechatLoginInfo = fetchedApplet.wechatLoginInfo
                appTag = fetchedApplet.appTag
                privacySettingType = fetchedApplet.privacySettingType
                packageConfig = fetchedApplet.packageConfig
                extraData = fetchedApplet.extraData
                ftpkgUrl = fetchedApplet.ftpkgUrl
                ftpkgSha256 = fetchedApplet.ftpkgSha256
                store.recordReleaseApplet(this)
            }
        }
    }
}
