package com.syvonix.lib.applet.interfaces.handler

import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** Serves one JS API: a call that waits for its result (handle), or one answered at once (handleSync). */
interface ApiHandler {
    fun handle(event: String, param: JSONObject, callback: ICallback)

    fun handleSync(event: String, param: JSONObject): String
}

/** A handler that serves either form: a waiting call gets the answer of handleSync. */
interface ApiHandlerAdapter : ApiHandler {
    override fun handle(event: String, param: JSONObject, callback: ICallback) {
        val result = JSONObject(handleSync(event, param))
        // Only errMsg exactly "<event>:ok" succeeds, e.g. "getLocation:ok". handleSync must return
        // a JSON object string, or JSONObject throws JSONException.
        if (result.optString("errMsg") == "$event:ok") callback.onSuccess(result) else callback.onFail(result)
    }

    /**
     * An adapter that overrides neither method fails every call with "not supported".
     */
    override fun handleSync(event: String, param: JSONObject): String = apiFailString(event, "not supported")
}
