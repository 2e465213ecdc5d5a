package com.syvonix.lib.applet.api

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * A group of JS APIs that an applet's script can call, by the names that [apis] gives.
 */
abstract class BaseApi(val activity: Activity) {
    abstract fun apis(): Array<String>

    abstract fun invoke(event: String, param: JSONObject, callback: ICallback)

    /** The result of a screen that this API started for its caller. */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}

/** Fails the call with msg. */
fun ICallback.fail(msg: String) = onFail(JSONObject().put("errMsg", msg))

/** The result of event's call: `{"errMsg": "<event>:ok"}`, to which its data is added. */
fun apiOk(event: String): JSONObject = JSONObject().put("errMsg", "$event:ok")

/** event's call failed for msg: `{"errMsg": "<event>:fail <msg>"}`. */
fun apiFail(event: String, msg: String): JSONObject = JSONObject().put("errMsg", "$event:fail $msg")

fun apiFailString(event: String, msg: String): String = apiFail(event, msg).toString()
