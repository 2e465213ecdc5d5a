package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.modules.common.gson

/**
 * A failed store call: the store's error code and message, or the bare HTTP status, and the raw body.
 */
class ApiError(val errorCode: Int, val errorMsg: String, val bodyError: String, private val fromStore: Boolean = false) {

    fun getErrorLocalCode(context: Context): Int = errorCode

    fun getErrorMsg(context: Context): String = errorMsg.ifBlank { bodyError }

    /** An error the store did not name itself is reported as code and message instead. */
    fun translateSpecificError(code: Int, message: String, context: Context): ApiError =
        if (fromStore) this else ApiError(code, message, bodyError)

    companion object {
        @JvmStatic
        fun convert(response: retrofit2.Response<*>): ApiError =
            of(response.code(), response.errorBody()?.string())

        @JvmStatic
        fun convert(response: okhttp3.Response): ApiError =
            of(response.code(), response.body()?.string())

        private fun of(httpCode: Int, body: String?): ApiError {
            val stored = try {
                // Gson returns null for a null body, and malformed JSON throws
                // JsonSyntaxException. Either way there is no store answer.
                gson.fromJson(body, ApiResponse::class.java)
            } catch (e: RuntimeException) {
                null
            }
            // A blank body becomes, for example, "HTTP 404", so bodyError is never blank.
            val bodyError = if (body.isNullOrBlank()) "HTTP $httpCode" else body
            // Errcode 0, or a body that is not a store answer, falls back to the HTTP status with
            // an empty message. getErrorMsg then shows bodyError.
            return if (stored != null && stored.errcode != 0) {
                ApiError(stored.errcode, stored.error.orEmpty(), bodyError, true)
            } else {
                ApiError(httpCode, "", bodyError)
            }
        }
    }
}
