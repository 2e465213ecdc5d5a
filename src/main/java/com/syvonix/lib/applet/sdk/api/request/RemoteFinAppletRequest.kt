package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * A request for the release of an applet that the store at apiServer serves.
 */
class RemoteFinAppletRequest internal constructor(val apiServer: String, val appId: String) : IFinAppletRequest() {
    override val type: Type = Type.REMOTE

    override fun toFinAppInfo(): FinAppInfo {
        return super.toFinAppInfo().also {
            it.appId = appId
            // This is the enum name "REMOTE", so renaming the constant changes what is sent.
            it.requestType = type.name
            // A remote request always opens the release version.
            it.appType = FinAppletType.RELEASE.value
        }
    }
}
