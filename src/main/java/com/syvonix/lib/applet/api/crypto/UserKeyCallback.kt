/*
 * Turns the Retrofit result of the user crypto key request into one of two outcomes. Either a
 * UserCryptoKey built from the response data goes to KeyCallbackProxy, or an error code and
 * message go to a KeyFailCallback.
 */
package com.syvonix.lib.applet.api.crypto

import com.syvonix.lib.applet.modules.log.FLog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp

class UserKeyCallback(
        private val dataFailCallback: KeyFailCallback,
        private val keyCallbackProxy: KeyCallbackProxy,
        private val failCallback: KeyFailCallback
) : Callback<ApiResponse<UserCryptoKeyResp>> {

    override fun onResponse(call: Call<ApiResponse<UserCryptoKeyResp>>, response: Response<ApiResponse<UserCryptoKeyResp>>) {
        if (!response.isSuccessful()) {
            FLog.d("RestUtil", "response is not successful:$response")
            val apiError = ApiError.convert(response)
            val errorMsg = apiError.errorMsg
            // When ApiError's errorMsg is blank, bodyError is used as the failure message instead.
            val message = if (errorMsg.isBlank()) {
                apiError.bodyError
            } else {
                errorMsg
            }
            failCallback.onFail(apiError.errorCode, message)
        } else {
            val responseBody = response.body() as ApiResponse<UserCryptoKeyResp>
            val userCryptoKey = responseBody.data
            // An HTTP success whose body has no data still fails, with code -1.
            if (userCryptoKey == null) {
                dataFailCallback.onFail(-1, "UserCryptoKeyResp is null")
            } else {
                // Only encryptKey, iv, version and expireTime are copied into the key.
                keyCallbackProxy.onSuccess(UserCryptoKey(userCryptoKey.encryptKey, userCryptoKey.iv,
                        userCryptoKey.version, userCryptoKey.expireTime))
            }
        }
    }

    override fun onFailure(call: Call<ApiResponse<UserCryptoKeyResp>>, t: Throwable) {
        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
        // A transport failure reports code -1 and no message; the throwable is only logged.
        failCallback.onFail(-1, null)
    }
}
