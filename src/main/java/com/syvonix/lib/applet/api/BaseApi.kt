package com.syvonix.lib.applet.api

import android.app.Activity
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * A group of JS APIs that an applet's script can call, by the names that [apis] gives.
 */
abstract class BaseApi(val activity: Activity) {
    abstract fun apis(): Array<String>

    abstract fun invoke(event: String, param: JSONObject, callback: ICallback)
}

/** Fails the call with msg. */
fun ICallback.fail(msg: String) = onFail(JSONObject().put("errMsg", msg))
