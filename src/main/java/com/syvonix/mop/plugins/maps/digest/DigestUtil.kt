/*
 * Signs an event by joining its name, the parameter keys and the callback ids into one string,
 * then digesting that string with the SDK core service.
 */
package com.syvonix.mop.plugins.maps.digest

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import org.json.JSONObject

object DigestUtil {
    /**
     * The service is built on the first digest and reused after that.
     */
    private val service by lazy {
        FinClipSDKCoreManager.Builder().build()
    }

    private fun digest(content: String): String {
        return service.messageDigestBySM(content)
    }

    fun signEvent(event: String, params: String?, callbackId: Int): String {
        return signEventWithIds(event, params, intArrayOf(callbackId))
    }

    // Joins the event name, the JSON keys of params and the ids with commas, then digests the result
    fun signEventWithIds(event: String, params: String?, callbackIds: IntArray?): String {
        val builder = StringBuilder()
        builder.append(event)

        // Only the top-level keys are included and the values are ignored; params that are not a
        // JSON object make JSONObject throw.
        params?.also {
            val jsonObj = JSONObject(it)
            val iterator = jsonObj.keys()
            while (iterator.hasNext()) {
                builder.append(",").append(iterator.next())
            }
        }

        callbackIds?.forEach {
            // Each id is cut down to a Short first, so 70000 is written as 4464.
            builder.append(",").append(it.toShort())
        }

        val signSource = builder.toString()
        return digest(signSource)
    }
}
