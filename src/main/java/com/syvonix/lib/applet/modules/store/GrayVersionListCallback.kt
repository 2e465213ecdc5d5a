/*
 * Retrofit callback for a gray-version batch request made for a caller that waits for download
 * info. A successful HTTP response hands its data to the batch handler, and this class then leaves
 * the caller's callback alone. Transport failures and unsuccessful responses are logged and
 * reported to the caller through onError.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp

class GrayVersionListCallback(
    private val batchHandler: GrayAppletBatchHandler,
    private val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    private val context: Context,
) : Callback<ApiResponse<GrayAppletVersionBatchResp>> {
    override fun onFailure(
        call: Call<ApiResponse<GrayAppletVersionBatchResp>>,
        t: Throwable
    ) {
        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
        FLog.e("FinStoreImpl", "downloadApplets " + t.localizedMessage)

        // Network-level failures always report code 12005, with orDefault applied to the localized
        // "get applets info failed" message.
        callback.onError(
            12005,
            context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed)
                .orDefault()
        )
    }

    override fun onResponse(
        call: Call<ApiResponse<GrayAppletVersionBatchResp>>,
        response: Response<ApiResponse<GrayAppletVersionBatchResp>>
    ) {
        if (response.isSuccessful) {
            // Only the data field of the body is passed on, and the handler takes over from here.
            val data = response.body()!!.data
            batchHandler.handle(data)
        } else {
            FLog.d("RestUtil", "response is not successful:$response")
            // The message falls back to the body error when the parsed message is blank. It is
            // used only for the log line, while the caller receives the error's own localized code
            // and message.
            val error = ApiError.convert(response)
            Throwable(error.errorMsg.ifBlank { error.bodyError }).run {
                FLog.e("FinStoreImpl", "downloadApplets $localizedMessage")
                if (error != null) {
                    callback.onError(
                        error.getErrorLocalCode(context),
                        error.getErrorMsg(context)
                    )
                } else {
                    callback.onError(
                        12005,
                        context.getLocalResString(R.string.fin_applet_error_code_get_applets_info_failed)
                            .orDefault()
                    )
                }
            }
        }
    }
}
