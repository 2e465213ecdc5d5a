/*
 * Describes a request to open an applet through a local interface server, set up with chained
 * setters that each return the same instance. Properties can be read from outside but changed only
 * through those setters. toFinAppInfo copies them onto the info built by the base class and tags
 * it with this request's type.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.DebugInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

class LocalInterfaceFinAppletRequest internal constructor(val apiServer: String, val appId: String) : IFinAppletRequest() {
    override val type: Type = Type.LOCAL_INTERFACE

    /**
     * Defaults to RELEASE; toFinAppInfo stores its value field, not the enum itself.
     */
    var appType: FinAppletType = FinAppletType.RELEASE
        private set
    var forceUpdate: Boolean = false
        private set
    var startParams: FinAppInfo.StartParams? = null
        private set
    var extraData: Map<String, Any>? = null
        private set
    var debugInfo: DebugInfo? = null
        private set

    fun setAppType(appType: FinAppletType): LocalInterfaceFinAppletRequest {
        this.appType = appType
        return this
    }

    fun setForceUpdate(forceUpdate: Boolean): LocalInterfaceFinAppletRequest {
        this.forceUpdate = forceUpdate
        return this
    }

    fun setStartParams(params: FinAppInfo.StartParams?): LocalInterfaceFinAppletRequest {
        this.startParams = params
        return this
    }

    fun setExtraData(extraData: Map<String, Any>?): LocalInterfaceFinAppletRequest {
        this.extraData = extraData
        return this
    }

    fun setDebugInfo(debugInfo: DebugInfo): LocalInterfaceFinAppletRequest {
        this.debugInfo = debugInfo
        return this
    }

    /**
     * Values set here are applied after the base conversion, so they replace anything the base put
     * in the same fields.
     */
    override fun toFinAppInfo(): FinAppInfo {
        return super.toFinAppInfo().also {
            it.setAppId(appId)
            it.setRequestType(type.name)
            it.setAppType(appType.value)
            it.setStartParams(startParams)
            it.setForceUpdate(forceUpdate)
            it.setExtraData(extraData)
            it.setDebugInfo(debugInfo)
        }
    }
}
