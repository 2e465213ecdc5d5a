package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A request to start an applet; the factories below give the kinds of request.
 */
abstract class IFinAppletRequest {
    /**
     * Each subclass fixes its type, and RemoteFinAppletRequest sends its name as requestType.
     */
    abstract val type: Type

    /**
     * With no setter called, the applet runs as a normal task with its close button and no offline
     * packages.
     */
    private var singleTask = false
    private var hideMiniProgramCloseButton = false
    private var offlineFrameworkZipPath: String? = null
    private var offlineAppletZipPath: String? = null

    /**
     * Starts from offline packages: the framework zip and the applet zip, installed before the applet opens.
     */
    fun setOfflineParams(frameworkZipPath: String, appletZipPath: String): IFinAppletRequest {
        // Both paths are always set together.
        offlineFrameworkZipPath = frameworkZipPath
        offlineAppletZipPath = appletZipPath
        return this
    }

    fun setSingleTask(singleTask: Boolean): IFinAppletRequest {
        this.singleTask = singleTask
        return this
    }

    fun setHideMiniProgramCloseButton(hide: Boolean): IFinAppletRequest {
        hideMiniProgramCloseButton = hide
        return this
    }

    /**
     * Subclasses call this first and then add their own fields, so the shared settings are always
     * carried over.
     */
    open fun toFinAppInfo(): FinAppInfo = FinAppInfo().also {
        it.isSingleTask = singleTask
        it.isHideMiniProgramCloseButton = hideMiniProgramCloseButton
        it.offlineFrameworkZipPath = offlineFrameworkZipPath
        it.offlineAppletZipPath = offlineAppletZipPath
    }

    enum class Type {
        REMOTE,
        LOCAL_INTERFACE
    }

    companion object {
        /** An applet that the store at apiServer serves. */
        @JvmStatic
        fun fromAppId(apiServer: String, appId: String): RemoteFinAppletRequest = RemoteFinAppletRequest(apiServer, appId)

        /** An applet that the host's local-interface handler serves for the store at apiServer. */
        @JvmStatic
        fun fromLocalInterface(apiServer: String, appId: String): LocalInterfaceFinAppletRequest =
            LocalInterfaceFinAppletRequest(apiServer, appId)
    }
}
