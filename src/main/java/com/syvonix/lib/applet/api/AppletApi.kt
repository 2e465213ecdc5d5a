package com.syvonix.lib.applet.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * A group of JS APIs that act for the calling applet: the APIs' manager gives each call the applet's id.
 */
abstract class AppletApi(activity: Activity) : BaseApi(activity) {
    /**
     * The same activity as BaseApi.activity, typed as Context for subclasses.
     */
    protected val context: Context = activity

    /**
     * ApisManager calls this overload for every AppletApi, with the host's app id. The
     * two-argument invoke only fails with "no applet".
     */
    abstract fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback)

    /** A call made for no applet. */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) = callback.onFail(apiFail(event, "no applet"))

    /** The result of a screen that callback started. */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {}
}

/** The applet's user refused the scope the call needs. */
fun authDeny(callback: ICallback, event: String) = callback.onFail(apiFail(event, "auth deny"))

/** The user refused the system permissions in denied. */
fun unauthorized(callback: ICallback, event: String, denied: List<String>) =
    callback.onFail(apiFail(event, "unauthorized ${denied.joinToString(",")}"))

/** The app does not let the applet ask for system permissions. */
fun disableAuthorized(callback: ICallback, event: String) = callback.onFail(apiFail(event, "disable authorized"))
