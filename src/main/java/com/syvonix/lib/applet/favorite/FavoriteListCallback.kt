/*
 * Turns the result of a favorite-list request into one of two caller-supplied lambdas: onSuccess
 * with the response data on a 2xx status, and onError on a non-2xx status or a transport failure.
 * Both outcomes are also logged under the "RestUtil" tag.
 */
package com.syvonix.lib.applet.favorite

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse

internal class FavoriteListCallback(
    private val onSuccess: (FavoriteAppletListResp?) -> Unit,
    private val onError: () -> Unit
) : Callback<ApiResponse<FavoriteAppletListResp>> {
    override fun onFailure(
        call: Call<ApiResponse<FavoriteAppletListResp>>,
        t: Throwable
    ) {
        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
        t.localizedMessage
        onError()
    }

    override fun onResponse(
        call: Call<ApiResponse<FavoriteAppletListResp>>,
        response: Response<ApiResponse<FavoriteAppletListResp>>
    ) {
        if (response.isSuccessful) {
            val body = response.body()!!
            // body.data is passed through even when it is null, so onSuccess must handle a null
            // list response.
            onSuccess(body.data)
        } else {
            FLog.d(
                "RestUtil",
                "response is not successful:$response"
            )
            val error = ApiError.convert(response)
            Throwable(error.errorMsg.takeIf { it.isNotBlank() } ?: error.bodyError).also {
                it.localizedMessage
                onError()
            }
        }
    }
}
