package com.syvonix.lib.applet.interfaces

import android.content.Intent
import org.json.JSONObject

/** The result of a JS API call. */
interface ICallback {
    fun onSuccess(result: JSONObject?)

    fun onFail(result: JSONObject?)

    /** Fails the call with no reason. */
    fun onFail() = onFail(null)

    /** Starts a screen whose result answers the call; a call that cannot start one fails. */
    fun startActivityForResult(intent: Intent, requestCode: Int) = onFail(JSONObject().put("errMsg", "no screen can be started"))
}
