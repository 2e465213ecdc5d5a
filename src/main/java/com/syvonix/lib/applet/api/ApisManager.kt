package com.syvonix.lib.applet.api

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.crypto.CryptoApi
import com.syvonix.lib.applet.api.map.NativeMapApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.jsbridge.JSBridgeListener
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CompletableFuture

/**
 * Dispatches the JS API calls of a host's applet to the API that registered their name. A result
 * reads `{"errMsg": "<name>:ok", ...}` or `{"errMsg": "<name>:fail <reason>"}`.
 */
class ApisManager(private val activity: Activity, private val host: Host) {
    /**
     * A later API registered under the same name replaces an earlier one. The order is the
     * built-in APIs, then apiClasses, then add(), so apiClasses can take over CryptoApi or
     * NativeMapApi names.
     */
    private val apis = HashMap<String, BaseApi>()
    /** The calls waiting for the screen each started, by its request code. */
    private val pendingResults = HashMap<Int, Pair<BaseApi, ICallback>>()

    init {
        // An unknown class name, or a class without a constructor taking a Host, makes this
        // constructor throw.
        val extraApis = host.finAppConfig.apiClasses.map { Class.forName(it).getConstructor(Host::class.java).newInstance(host) as BaseApi }
        (listOf(CryptoApi(host), NativeMapApi(host)) + extraApis).forEach { api ->
            api.onCreate()
            api.apis().forEach { apis[it] = api }
        }
    }

    /** Serves api's names from now on (a mini-game's APIs, once its applet is known to be a game). */
    fun add(api: BaseApi) {
        api.onCreate()
        api.apis().forEach { apis[it] = api }
    }

    fun invoke(event: String, params: String?, callback: ICallback) {
        val api = apis[event]
        if (api == null) {
            // errMsg is complete here because the answer wrapper below is not used on this path.
            callback.onFail(JSONObject().put("errMsg", "$event:fail api not found"))
            return
        }
        val param = try {
            // Null or blank params become {}.
            if (params.isNullOrBlank()) JSONObject() else JSONObject(params)
        } catch (e: JSONException) {
            callback.onFail(JSONObject().put("errMsg", "$event:fail invalid params"))
            return
        }
        val answer = object : ICallback {
            override fun onSuccess(result: JSONObject?) =
                callback.onSuccess((result ?: JSONObject()).put("errMsg", "$event:ok"))

            override fun onFail(result: JSONObject?) = callback.onFail(
                (result ?: JSONObject()).put("errMsg", "$event:fail ${result?.optString("errMsg").orEmpty()}".trimEnd())
            )

            override fun startActivityForResult(intent: Intent, requestCode: Int) {
                // A later call with the same request code replaces the earlier pending call.
                pendingResults[requestCode] = api to this
                activity.startActivityForResult(intent, requestCode)
            }
        }
        // AppletApi gets the host's app id. Other APIs get only the event.
        if (api is AppletApi) api.invoke(host.appId, event, param, answer) else api.invoke(event, param, answer)
    }

    /**
     * One API is mapped under each of its names, so distinct() calls it once.
     */
    fun onDestroy() = apis.values.distinct().forEach { it.onDestroy() }

    /** A screen's result goes to every API, and to the call that started the screen. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        apis.values.distinct().forEach { it.onActivityResult(requestCode, resultCode, data) }
        // The pending call is taken once. Only an AppletApi gets the call's callback.
        pendingResults.remove(requestCode)?.let { (api, callback) ->
            (api as? AppletApi)?.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    /** The result of a call that answers at once; null for one that answers later. */
    fun invokeSync(event: Event): String? {
        val future = CompletableFuture<String>()
        invoke(event.event.orEmpty(), event.params, object : ICallback {
            override fun onSuccess(result: JSONObject?) {
                future.complete(result.toString())
            }

            override fun onFail(result: JSONObject?) {
                future.complete(result.toString())
            }
        })
        // Has a value only if the API answered within invoke. A later answer completes a future
        // that nothing reads.
        return future.getNow(null)
    }

    /** Calls the API; its result goes back through listener with the call's callback id. */
    fun invokeAsync(event: Event, listener: JSBridgeListener) {
        FLog.d("ApisManager", "invokeAsync ${event.event} ${event.callbackId}")
        invoke(event.event.orEmpty(), event.params, object : ICallback {
            override fun onSuccess(result: JSONObject?) = listener.invokeCallback(event.callbackId, result.toString())

            override fun onFail(result: JSONObject?) = listener.invokeCallback(event.callbackId, result.toString())
        })
    }
}
