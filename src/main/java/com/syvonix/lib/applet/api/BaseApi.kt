package com.syvonix.lib.applet.api

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * A group of JS APIs that an applet's script can call, by the names that [apis] gives.
 */
abstract class BaseApi(val activity: Activity) {
    /**
     * ApisManager maps each name to this API. If another API lists the same name, the one
     * registered last serves it.
     */
    abstract fun apis(): Array<String>

    /**
     * param is {} when the call had none. ApisManager rewrites the result's errMsg to "<event>:ok"
     * or "<event>:fail <reason>".
     */
    abstract fun invoke(event: String, param: JSONObject, callback: ICallback)

    /** The result of a screen that this API started for its caller. */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /** The applet screen's APIs are made: the API can start listening. */
    open fun onCreate() {}

    /** The applet screen goes: the API stops what it started. */
    open fun onDestroy() {}
}

/** The fail result of apiName with msg (the APIs' manager puts `<apiName>:fail` before it). */
fun apiFail(apiName: String, msg: String): JSONObject = JSONObject().put("errMsg", msg)

/** Fails the call with msg. */
fun ICallback.fail(msg: String) = onFail(JSONObject().put("errMsg", msg))

/** The result of event's call: `{"errMsg": "<event>:ok"}`, to which its data is added. */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

/**
 * The text is {"errMsg":"<msg>"}. apiName is not in it.
 */
fun apiFailString(event: String, msg: String): String = apiFail(event, msg).toString()
