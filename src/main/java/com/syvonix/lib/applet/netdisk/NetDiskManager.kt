/*
 * Uploads files to a net-disk resource endpoint and submits feedback, reporting results through
 * success and error callbacks that run from Retrofit's asynchronous enqueue. uploadFile splits the
 * file by the configured slice size: a single slice goes up whole, while larger files are sent
 * slice by slice, each next request starting only after the previous one succeeds, all carrying
 * one random originId. compatUploadFile wraps uploadFile and, when the ERROR_404 marker text comes
 * back, retries with the older endpoint, turning both kinds of result into an UploadResponse
 * carrying an ID. A single lazily created instance is shared through the companion.
 */
package com.syvonix.lib.applet.netdisk

import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.RequestBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.net.api.AppletApiProvider
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import java.io.File
import java.io.RandomAccessFile
import java.math.BigDecimal
import java.util.UUID

class NetDiskManager private constructor() {

    // 分片数向上取整
    private fun calculationSliceCount(fileSize: Long, slice: Int): Int {
        // Example: 2500000 bytes in 1048576-byte slices gives 2.38, rounded up to 3; an empty file
        // gives 0.
        return BigDecimal(fileSize).divide(BigDecimal(slice), 0, BigDecimal.ROUND_UP).toInt()
    }

    /**
     * Clamps a remaining-byte count to the Int range so it can size a ByteArray; the caller then
     * caps it at the slice size.
     */
    private fun toIntSafety(value: Long): Int {
        return if (value <= Int.MAX_VALUE) {
            value.toInt()
        } else {
            Int.MAX_VALUE
        }
    }

    // 取路径最后一段中24位或16位的ID，匹配不到时返回原路径
    private fun getPathId(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        val regex = Regex(".*\\/([^/?]{24}|[^/?]{16})(\\?.*|$)")
        val result = regex.find(path)
        // Example: a path ending in "/abcdef0123456789?x=1" yields "abcdef0123456789"; a last
        // segment of any other length returns the whole path.
        return result?.groupValues?.get(1) ?: path
    }

    fun compatUploadFile(
        finStoreConfig: FinStoreConfig,
        file: File,
        onSuccess: (UploadResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // The new endpoint's path is reduced to its ID so callers get the same UploadResponse
        // shape from either endpoint.
        uploadFile(finStoreConfig, file, {
            onSuccess(UploadResponse(getPathId(it.path)))
        }, { eMsg ->
            if (eMsg == ERROR_404) {  // 404时改用旧接口上传
                // The fallback sends the whole file at once under the form field uploadFile, with
                // no slice count, index or originId.
                val appConfigJson = gson.toJson(finStoreConfig)
                val reqFile: RequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
                val body: MultipartBody.Part = MultipartBody.Part.createFormData("uploadFile", file.name, reqFile)

                AppletApiProvider.getApi().resourceUpload(
                    appConfigJson, file = body).enqueue(object : Callback<ApiResponse<NetDiskOldUploadResponse>>{
                    override fun onResponse(
                        call: Call<ApiResponse<NetDiskOldUploadResponse>>,
                        response: Response<ApiResponse<NetDiskOldUploadResponse>>
                    ) {
                        if (response.isSuccessful) {
                            val data = response.body()!!
                            if (data.isOk && data.data != null) {
                                // Success needs both isOk and non-null data; the old response's
                                // resourceID becomes the returned ID.
                                onSuccess(UploadResponse(data.data.resourceID))
                            } else {
                                onError(data.errMsg)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            // A blank errorMsg falls back to the raw body error; a 404 here is not
                            // turned into ERROR_404, so the fallback never retries itself.
                            onError((if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg).let {
                                return@let Throwable(it).localizedMessage ?: "Unexpected exception"
                            })
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<NetDiskOldUploadResponse>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        onError(t.localizedMessage ?: "Unexpected exception")
                    }
                })
            } else {
                onError(eMsg)
            }
        })
    }

    fun uploadFile(
        finStoreConfig: FinStoreConfig,
        file: File,
        onSuccess: (NetDiskUploadResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // One originId is sent with every slice of this upload, including the single-piece case.
        val originId = UUID.randomUUID().toString()
        val fileSize: Long = file.length()
        val uploadSize = finStoreConfig.netDiskUploadSliceSize
        val sliceCount: Int = calculationSliceCount(fileSize, uploadSize)
        val index = 1
        // Example: with 1048576-byte slices, a file of up to that size goes up in one piece, while
        // 1048577 bytes needs two slices.
        if (sliceCount == 1) {
            uploadFileUsingOnePiece(finStoreConfig, originId, file, onSuccess, onError)
        } else {
            uploadFileUsingSlice(finStoreConfig, sliceCount, uploadSize, index, originId, file, onSuccess, onError)
        }
    }

    private fun uploadFileUsingOnePiece(
        finStoreConfig: FinStoreConfig,
        originId: String,
        file: File,
        onSuccess: (NetDiskUploadResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        val appConfigJson = gson.toJson(finStoreConfig)
        val reqFile: RequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val body: MultipartBody.Part = MultipartBody.Part.createFormData("file", file.name, reqFile)
        // Slice count and index are both 1, following the 1-based numbering of the sliced path.
        AppletApiProvider.getApi().resourceUpload(
            appConfigJson,
            1,
            1,
            originId,
            file = body
        ).enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>>{
            override fun onResponse(
                call: Call<ApiResponse<NetDiskUploadResponse>>,
                response: Response<ApiResponse<NetDiskUploadResponse>>
            ) {
                if (response.isSuccessful) {
                    val data = response.body()!!
                    if (data.isOk && data.data != null) {
                        onSuccess(data.data)
                    } else {
                        onError(data.errMsg)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    val eMsg = if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg
                    val throwable = Throwable(eMsg)
                    // Only an errorCode of 404 from ApiError becomes ERROR_404, the text
                    // compatUploadFile checks before switching to the old endpoint; other errors
                    // pass their message through.
                    if (null != apiError && apiError.errorCode == 404) {
                        onError(ERROR_404)
                    } else {
                        onError(throwable.localizedMessage ?: "Unexpected exception")
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError(t.localizedMessage ?: "Unexpected exception")
            }
        })
    }

    private fun uploadFileUsingSlice(
        finStoreConfig: FinStoreConfig,
        sliceCount: Int,
        uploadSize: Int,
        index: Int,
        originId: String,
        file: File,
        onSuccess: (NetDiskUploadResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // The parameter is shadowed by a var so the success callback can advance it before
        // recursing.
        var index = index
        val fileSize: Long = file.length()
        // Slice offsets are 1-based: with 1 MiB slices, slice 3 starts at 2097152. The product is
        // a Long, so offsets past Int.MAX_VALUE stay right.
        val start = uploadSize.toLong() * (index - 1)
        val fis = RandomAccessFile(file, "r")
        // The last slice reads only the bytes left: a 2500000-byte file in 1048576-byte slices
        // reads 402848 bytes for slice 3.
        val bytes = ByteArray(Math.min(toIntSafety(fileSize - start), uploadSize))
        fis.seek(start)
        // readFully fills the whole buffer or throws EOFException, so a short slice is never sent.
        fis.readFully(bytes)
        fis.close()

        val appConfigJson = gson.toJson(finStoreConfig)
        // The body carries the slice bytes read above rather than the file itself.
        val reqFile: RequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), bytes)
        val body: MultipartBody.Part = MultipartBody.Part.createFormData("file", file.name, reqFile)
        val call: Call<ApiResponse<NetDiskUploadResponse>> = AppletApiProvider.getApi()
            .resourceUpload(appConfigJson, sliceCount, index, originId, file = body)
        call.enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>>{
            override fun onResponse(
                call: Call<ApiResponse<NetDiskUploadResponse>>,
                response: Response<ApiResponse<NetDiskUploadResponse>>
            ) {
                if (response.isSuccessful) {
                    val data = response.body()!!
                    if (data.isOk && data.data != null) {
                        // The next slice is read and enqueued only from this success callback, so
                        // slices go up strictly in order, the first failure stops the chain, and
                        // only the last slice's response reaches onSuccess.
                        if (index < sliceCount) {
                            index++
                            uploadFileUsingSlice(finStoreConfig, sliceCount, uploadSize, index, originId, file, onSuccess, onError)
                        } else {
                            onSuccess(data.data)
                        }
                    } else {
                        onError(data.errMsg)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    val eMsg = if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg
                    // This is the same 404 mapping as the single-piece path, so a 404 on any slice
                    // makes compatUploadFile re-upload the whole file through the old endpoint.
                    if (null != apiError && apiError.errorCode == 404) {
                        onError(ERROR_404)
                    } else {
                        onError(Throwable(eMsg).localizedMessage ?: "Unexpected exception")
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError(t.localizedMessage ?: "Unexpected exception")
            }
        })
    }

    fun submitFeedback(
        finStoreConfig: FinStoreConfig,
        feedbackReq: FeedbackReq,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val appConfigJson = gson.toJson(finStoreConfig)
        // Feedback reports errors the same way as the uploads, so a 404 arrives as the ERROR_404
        // text rather than the server's message.
        AppletApiProvider.getApi().submitFeedback(appConfigJson, feedbackReq).enqueue(object : Callback<ApiResponse<Any>>{
            override fun onResponse(
                call: Call<ApiResponse<Any>>,
                response: Response<ApiResponse<Any>>
            ) {
                if (response.isSuccessful) {
                    val data = response.body()!!
                    // The payload is not passed on, yet success still requires non-null data.
                    if (data.isOk && data.data != null) {
                        onSuccess()
                    } else {
                        onError(data.errMsg)
                    }
                } else {
                    FLog.d("RestUtil", "response is not successful:$response")
                    val apiError = ApiError.convert(response)
                    val eMsg = if (apiError.errorMsg.isBlank()) apiError.bodyError else apiError.errorMsg
                    if (null != apiError && apiError.errorCode == 404) {
                        onError(ERROR_404)
                    } else {
                        onError(Throwable(eMsg).localizedMessage ?: "Unexpected exception")
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                FLog.d("RestUtil", "request onFailure:${t.localizedMessage}")
                onError(t.localizedMessage ?: "Unexpected exception")
            }
        })
    }

    companion object {
        /**
         * The text handed to onError for a 404; compatUploadFile compares against it to pick the
         * fallback, and other callers receive it as the error message.
         */
        private const val ERROR_404 = "URL Not Found 404"
        /**
         * 1024 * 1024 = 1048576 bytes, one MiB.
         */
        const val UPLOAD_SLICE_SIZE_DEFAULT = 1024 * 1024

        @JvmStatic
        val instance: NetDiskManager by lazy { NetDiskManager() }
    }
}
