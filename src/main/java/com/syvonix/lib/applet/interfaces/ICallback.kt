package com.syvonix.lib.applet.interfaces

import org.json.JSONObject

/** The result of a JS API call. */
interface ICallback {
    fun onSuccess(result: JSONObject?)

    fun onFail(result: JSONObject?)
}
