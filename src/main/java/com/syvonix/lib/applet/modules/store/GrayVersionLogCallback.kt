/*
 * Retrofit callback for a gray-version batch request whose outcome is only logged. A successful
 * response passes its data to the batch runner for processing. Transport failures and unsuccessful
 * responses are written to the log, and nothing else happens.
 */
package com.syvonix.lib.applet.modules.store

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp

class GrayVersionLogCallback(private val batchRunner: GrayAppletBatchRunner) :
    Callback<ApiResponse<GrayAppletVersionBatchResp>> {
    override fun onFailure(
        call: Call<ApiResponse<GrayAppletVersionBatchResp>>,
        t: Throwable
    ) {
        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
        FLog.e("FinStoreImpl", t.localizedMessage)
    }

    override fun onResponse(
        call: Call<ApiResponse<GrayAppletVersionBatchResp>>,
        response: Response<ApiResponse<GrayAppletVersionBatchResp>>
    ) {
        if (response.isSuccessful) {
            val data = response.body()!!.data
            batchRunner.process(data)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            val error = ApiError.convert(response)
            // A blank parsed error message falls back to the body error text for the log entry.
            Throwable(error.errorMsg.ifBlank { error.bodyError }).run {
                FLog.e("FinStoreImpl", localizedMessage)
            }
        }
    }
}
