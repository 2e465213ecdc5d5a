package com.syvonix.lib.applet.api.crypto

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import org.json.JSONObject

/** Gives the page the user key. */
class KeySuccessCallback(private val callback: ICallback) {
    fun onSuccess(key: UserCryptoKey) {
        // Passes the key as Gson serialises it, so the page sees Gson's field names.
        callback.onSuccess(JSONObject(gson.toJson(key)))
    }
}

/** Tells the page why there is no user key. */
class KeyFailCallback(private val callback: ICallback) {
    fun onFail(code: Int, msg: String?) {
        // A null message becomes "". The code goes out as errCode.
        callback.onFail(JSONObject().put("errMsg", msg.orEmpty()).put("errCode", code))
    }
}

/** Keeps a fetched user key in the api, which reuses it until it expires, and passes it on. */
class KeyCallbackProxy(private val api: CryptoApi, private val success: KeySuccessCallback) {
    fun onSuccess(key: UserCryptoKey) {
        // The key is cached before the page hears of it.
        api.cachedKey = key
        success.onSuccess(key)
    }
}

/** The user key as the host's local interface answers it (the store's key answer, as JSON). */
class LocalKeyRequestHandler(
    private val finAppInfo: FinAppInfo,
    private val proxy: KeyCallbackProxy,
    private val fail: KeyFailCallback
) : FinSimpleCallback<String>() {
    override fun onSuccess(result: String?) {
        val resp = try {
            // Gson returns null for null input and throws a RuntimeException on malformed JSON.
            // Both cases end as the same failure.
            gson.fromJson(result, UserCryptoKeyResp::class.java)
        } catch (e: RuntimeException) {
            null
        }
        // Only encryptKey is required. iv, version and expireTime are passed on as they are, even
        // when null.
        if (resp?.encryptKey == null) {
            fail.onFail(-1, "no user key for ${finAppInfo.appId}")
        } else {
            proxy.onSuccess(UserCryptoKey(resp.encryptKey, resp.iv, resp.version, resp.expireTime))
        }
    }

    /**
     * Keeps the host's code and message unchanged.
     */
    override fun onError(code: Int, error: String?) = fail.onFail(code, error)
}
