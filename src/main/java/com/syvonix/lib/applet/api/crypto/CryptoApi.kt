/*
 * Serves two applet calls, SM encryption of a plain text and fetching the user's crypto key,
 * routed by event name through invoke. A key request tries three sources in order: an unexpired
 * cached key, then the host's local interface when the applet's request type is LOCAL_INTERFACE,
 * and otherwise a signed REST request. Results go through KeyCallbackProxy and KeySuccessCallback,
 * and failures through KeyFailCallback, each wrapping the caller's ICallback.
 */
package com.syvonix.lib.applet.api.crypto

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.net.api.AppletApiProvider
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import org.json.JSONObject

class CryptoApi(private val host: Host) : BaseApi(host.activity) {

    /**
     * getLatestUserKey reuses this key while its expireTime is later than
     * System.currentTimeMillis(); a key whose expireTime equals the current time already counts as
     * expired.
     */
    internal var cachedKey: UserCryptoKey? = null

    override fun apis(): Array<String> {
        return arrayOf(
            "getLatestUserKey",
            "sm4Encrypt"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events other than the two names from apis() match no branch, so the callback is never
        // called.
        when (event) {
            "getLatestUserKey" -> {
                getLatestUserKey(callback)
            }
            "sm4Encrypt" -> {
                encryptPlainText(param, callback)
            }
        }
    }

    private fun encryptPlainText(param: JSONObject, callback: ICallback) {
        // optString yields an empty string for a missing key, so an absent plainText and an empty
        // one fail alike.
        val plainText = param.optString("plainText")
        if (plainText.isEmpty()) {
            callback.fail("plainText is empty")
            return
        }
        val encode = SdkCoreHolder.getSdkCoreManager().encodeContentBySM(plainText)
        if (encode.isNullOrEmpty()) {
            callback.fail("encrypt failed")
            return
        }
        callback.onSuccess(JSONObject().also {
            it.put("result", encode)
        })
    }

    private fun getLatestUserKey(callback: ICallback) {
        val dataSuccessCallback = KeySuccessCallback(callback)
        val dataFailCallback = KeyFailCallback(callback)
        val keyCallbackProxy = KeyCallbackProxy(this, dataSuccessCallback)
        val cachedKey = cachedKey
        if (cachedKey != null && cachedKey.expireTime > System.currentTimeMillis()) {
            dataSuccessCallback.onSuccess(cachedKey)
            return
        }

        val finAppInfo = host.finAppInfo
        if (finAppInfo.requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name) {
            val localKeyRequestHandler = LocalKeyRequestHandler(finAppInfo, keyCallbackProxy, dataFailCallback)
            host.callLocalInterface("getLatestUserKey", localKeyRequestHandler)
            return
        }

        val finStoreConfig = finAppInfo.finStoreConfig
        var userId: String? = host.finAppConfig.userId
        val encryptUserId = finStoreConfig.encryptUserId
        var encodeUserId: String? = null
        // With encryptUserId set, the request carries only the SM-encoded user id, and the plain
        // userId is sent as null.
        if (encryptUserId) {
            encodeUserId = SdkCoreHolder.getSdkCoreManager().encodeContentBySM(userId)
            userId = null
        }

        AppletApiProvider.getApi().fetchUserCryptoKey(gson.toJson(finStoreConfig), UserCryptoKeyReq(finAppInfo.appId, userId, encodeUserId).also {
            // The signature is generated on the request from the store's sdkSecret and cryptType
            // before the request is enqueued.
            it.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        }).enqueue(UserKeyCallback(dataFailCallback, keyCallbackProxy, dataFailCallback))
    }
}
