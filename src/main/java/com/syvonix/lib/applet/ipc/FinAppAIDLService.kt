package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.modules.common.gson
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The main process's end of the link with the applet hosts: each host registers its callback here
 * and reports its applet's state; the main process reaches a host through [getAppletCallback].
 */
class FinAppAIDLService : Service() {

    private val binder = object : IFinAppAidlServer.Stub() {
        override fun registerCallback(callback: IFinAppCallback) {
            // Compared by binder, since one host may register again through a new proxy object.
            // Its old entry is dropped, so each host is listed once.
            callbacks.removeAll { it.asBinder() == callback.asBinder() }
            callbacks.add(callback)
            // The host learns its caller as soon as it registers.
            callback.notifyProcessChanged(mainProcess)
        }

        override fun unregisterCallback(callback: IFinAppCallback) {
            callbacks.removeAll { it.asBinder() == callback.asBinder() }
        }

        override fun onAppletStateChanged(appId: String, state: String) {
            // The last report wins. Nothing here removes an applet's state.
            appletStates[appId] = state
        }

        /** The items that the host app adds to the applet's more menu, as JSON. */
        override fun getRegisteredMoreMenuItems(appId: String, callback: IpcCallback) =
            callback.onSuccess(gson.toJson(FinAppClient.appletApiManager.moreMenuItemsHandler?.getRegisteredMoreMenuItems(appId).orEmpty()))

        override fun onRegisteredMoreMenuItemClicked(appId: String, url: String?, menuId: String, appInfoJson: String,
                                                     extra: String?, callback: IpcCallback) {
            // With no handler the host gets onCancel rather than onSuccess.
            val handler = FinAppClient.appletApiManager.moreMenuItemsHandler ?: return callback.onCancel()
            // appInfoJson must be a JSON object string, or JSONException is thrown.
            handler.onRegisteredMoreMenuItemClicked(appId, url, menuId, JSONObject(appInfoJson))
            callback.onSuccess(null)
        }

        /** Forgets that the user used the applet (its cache is cleared), and closes it. */
        override fun removeUsedApplet(appId: String) {
            // Needs a finished init, since application and finAppConfig are lateinit and throw
            // before it.
            StoreManager.getInstance(FinAppClient.application, false).usedAppletManager()
                .removeUsedApplet(appId, FinAppClient.finAppConfig.userId)
            // The applet is closed only when a live host of it is registered; the record is
            // removed either way.
            getAppletCallback(appId)?.closeApplet(mainProcess)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    companion object {
        /**
         * Binder calls arrive on several threads, so the list is copy-on-write. Dead callbacks are
         * skipped on lookup but stay listed until unregistered.
         */
        private val callbacks = CopyOnWriteArrayList<IFinAppCallback>()

        /** The last state each applet's host reported ("loading", "loaded", "failed:<code>"). */
        val appletStates = ConcurrentHashMap<String, String>()

        /** The main process, as the hosts see their caller. */
        val mainProcess: IFinAppProcess = object : IFinAppProcess.Stub() {
            override fun getPid(): Int = Process.myPid()
        }

        /** The registered host of appId whose binder is alive. */
        @JvmStatic
        fun getAppletCallback(appId: String): IFinAppCallback? =
            callbacks.lastOrNull { it.asBinder().isBinderAlive && it.appId == appId }
    }
}

/** A call to the main process that waits for the link. */
data class AidlServerApiCall(val apiName: String, val api: IFinAppAidlServer.() -> Any?)
