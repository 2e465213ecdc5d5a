/*
 * Keeps an in-memory cache of favorite flags, one per user and applet pair, and keeps it in step
 * with the server through asynchronous Retrofit calls. syncFavoriteState reads the server's flag,
 * while addFavorite and removeFavoriteOfApp change it. On a successful HTTP response each replaces
 * any cached FavoriteRecord for the same user id and app id with a new one, so isFavorite can
 * answer from the cache without a network call. No request is sent when the store config is
 * offline, when the applet type is not "release", or when the user id or app id is empty; the add
 * and remove paths then report onError. getFavoriteList asks the server directly and never reads
 * or writes the cache.
 */
package com.syvonix.lib.applet.favorite

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.features.favorite.model.FavoriteRecord
import com.syvonix.lib.applet.net.api.AppletApiProvider
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import java.util.Vector

internal class AppletFavoriteManager private constructor() {

    companion object {
        /**
         * Created lazily on first access; with the private constructor this is the only instance,
         * so every caller shares one cache.
         */
        val instance: AppletFavoriteManager by lazy { AppletFavoriteManager() }
    }

    /**
     * Holds at most one record per user id and app id pair, because every insertion below first
     * removes the record that searchFavorite finds.
     */
    private val favorites = Vector<FavoriteRecord>()

    /**
     * Returns the first record whose ids both match, or null when either id is null; for example,
     * searchFavorite(null, "a") is null even when records for "a" exist.
     */
    private fun searchFavorite(userId: String?, appId: String?): FavoriteRecord? {
        var record: FavoriteRecord? = null
        appId?.apply {
            userId?.apply {
                record = favorites.firstOrNull { it.appId == appId && it.userId == userId }
            }
        }
        return record
    }

    /**
     * Fetches the server's flag for the host's applet and the current user, then caches it; no
     * callback is given, so callers see the result only by calling isFavorite afterwards.
     */
    fun syncFavoriteState(host: Host) {
        val appInfo = host.finAppInfo
        val storeConfig = appInfo.finStoreConfig
        if (storeConfig.isOffline) {
            return
        }

        // Only release applets are synced; any other type returns without a request.
        if (appInfo.appType == "release") {
            val finAppConfig = host.finAppConfig
            // A hidden favorite menu also stops the sync before any request is built.
            if (finAppConfig.uiConfig.isHideFavoriteMenu) {
                return
            }
            val userId = finAppConfig.userId ?: ""
            val appId = host.appId

            // A null userId was already turned into an empty string, so this one check covers both
            // null and empty ids.
            if (userId.isNotEmpty() && appId.isNotEmpty()) {
                // 开关打开，使用国密对称加密
                val plainTextUserId = userId.takeIf { !storeConfig.encryptUserId }
                // Exactly one of the two user id parameters is non-null: the plain id when
                // encryptUserId is false, and the output of encodeContentBySM when it is true.
                val encodedUserId =
                    if (storeConfig.encryptUserId) SdkCoreHolder.getSdkCoreManager().encodeContentBySM(userId) else null
                // The store config is serialized to JSON with the shared gson instance and sent
                // with each request, together with the app id.
                AppletApiProvider.getApi().getAppletFavoriteState(
                    gson.toJson(storeConfig),
                    appId,
                    plainTextUserId,
                    encodedUserId
                ).enqueue(object : Callback<ApiResponse<AppletFavoriteStateResp>> {
                    override fun onResponse(
                        call: Call<ApiResponse<AppletFavoriteStateResp>>,
                        response: Response<ApiResponse<AppletFavoriteStateResp>>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            // A successful status whose data is null leaves the cache untouched.
                            if (body.data != null) {
                                val favoriteState = body.data!!.isFavorite
                                val favorite =
                                    FavoriteRecord(
                                        userId = userId,
                                        appId = appId,
                                        favorite = favoriteState
                                    )
                                // Removing the earlier record before adding matters because
                                // firstOrNull returns the first match; if the new record were only
                                // appended, lookups would keep returning the stale one.
                                searchFavorite(userId, appId)?.also { favorites.remove(it) }
                                favorites.add(favorite)
                            }
                        } else {
                            // A non-2xx status leaves the cache as it was and reports nothing to
                            // the caller.
                            FLog.d(
                                "RestUtil",
                                "response is not successful:$response"
                            )
                            val error = ApiError.convert(response)
                            Throwable(error.errorMsg.takeIf { it.isNotBlank() } ?: error.bodyError).localizedMessage
                        }
                    }

                    override fun onFailure(
                        call: Call<ApiResponse<AppletFavoriteStateResp>>,
                        t: Throwable
                    ) {
                        // Transport or conversion failures are only logged, and any cached flag
                        // stays unchanged.
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        t.localizedMessage
                    }
                })
            }
        }
    }

    /**
     * Returns null when nothing is cached for the pair, for example if it was never synced or
     * either id is null, and callers can tell this apart from a cached false.
     */
    fun isFavorite(userId: String?,  appId: String?): Boolean? {
        return searchFavorite(userId, appId)?.favorite
    }

    /**
     * Removes the host's own applet from the favorites.
     */
    fun removeFavorite(host: Host, onSuccess: () -> Unit, onError: () -> Unit) {
        removeFavoriteOfApp(host.appId, host, onSuccess, onError)
    }

    /**
     * The app id comes from the argument, while the host supplies the user, the store config and
     * the applet type, so another applet can be unfavorited. onError runs when offline, for
     * non-release applets, for an empty user or app id, on a non-2xx status and on a request
     * failure.
     */
    fun removeFavoriteOfApp(appId: String, host: Host, onSuccess: () -> Unit, onError: () -> Unit) {
        val appInfo = host.finAppInfo
        val storeConfig = appInfo.finStoreConfig
        if (storeConfig.isOffline) {
            onError()
            return
        }

        if (appInfo.appType == "release") {
            val finAppConfig = host.finAppConfig
            val userId = finAppConfig.userId ?: ""

            if (userId.isNotEmpty() && appId.isNotEmpty()) {
                // 开关打开，使用国密对称加密
                val plainTextUserId = userId.takeIf { !storeConfig.encryptUserId }
                val encodedUserId =
                    if (storeConfig.encryptUserId) SdkCoreHolder.getSdkCoreManager().encodeContentBySM(userId) else null

                val request = AppletFavoriteStateChangeReq(
                    appId,
                    plainTextUserId,
                    encodedUserId
                )
                AppletApiProvider.getApi().removeFavorite(
                    gson.toJson(storeConfig),
                    request
                ).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                    override fun onResponse(
                        call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                        response: Response<ApiResponse<AppletFavoriteStateChangeResp>>
                    ) {
                        // On success the cache stores favorite = false instead of deleting the
                        // entry, so isFavorite returns false afterwards rather than null.
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            val favorite =
                                FavoriteRecord(
                                    userId = userId,
                                    appId = appId,
                                    favorite = false
                                )
                            searchFavorite(userId, appId)?.also { favorites.remove(it) }
                            favorites.add(favorite)
                            // onSuccess runs after the cache is updated, so a caller that reads
                            // isFavorite inside it sees the new state.
                            onSuccess()
                        } else {
                            FLog.d(
                                "RestUtil",
                                "response is not successful:$response"
                            )
                            val error = ApiError.convert(response)
                            Throwable(error.errorMsg.takeIf { it.isNotBlank() } ?: error.bodyError).also {
                                onError()
                                it.localizedMessage
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                        t: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        // Transport failures report onError and leave the cached flag unchanged.
                        onError()
                        t.localizedMessage
                    }
                })
                // Returning here keeps the fallback onError below from firing once a request has
                // been queued.
                return
            }
        }
        // Reached only for non-release applets or an empty user id or app id.
        onError()
    }

    /**
     * Fetches one page of the user's favorite applets, passing offset and size to the API as
     * given, null included. Unlike the other methods it makes no offline or applet-type check; it
     * needs only a non-empty user id.
     */
    fun getFavoriteList(
        host: Host,
        offset: Int?,
        size: Int?,
        onSuccess: (FavoriteAppletListResp?) -> Unit,
        onError: () -> Unit
    ) {
        val finAppConfig = host.finAppConfig
        val userId = finAppConfig.userId ?: ""
        if (userId.isNotEmpty()) {
            val appInfo = host.finAppInfo
            val storeConfig = appInfo.finStoreConfig
            // 开关打开，使用国密对称加密
            val plainTextUserId = userId.takeIf { !storeConfig.encryptUserId }
            val encodedUserId =
                if (storeConfig.encryptUserId) SdkCoreHolder.getSdkCoreManager().encodeContentBySM(userId) else null
            // FavoriteListCallback forwards the response data or an error to the caller and does
            // not touch the cache.
            AppletApiProvider.getApi().getFavoriteList(
                gson.toJson(storeConfig),
                plainTextUserId,
                encodedUserId,
                offset,
                size
            ).enqueue(FavoriteListCallback(onSuccess, onError))
        } else {
            // A null or empty user id fails at once, without a request.
            onError()
        }
    }

    //添加收藏
    fun addFavorite(host: Host, onSuccess: () -> Unit, onError: () -> Unit) {
        // Follows the same guards and user id handling as removeFavoriteOfApp, but the app id is
        // always the host's own.
        val appInfo = host.finAppInfo
        val storeConfig = appInfo.finStoreConfig
        if (storeConfig.isOffline) {
            onError()
            return
        }

        if (appInfo.appType == "release") {
            val finAppConfig = host.finAppConfig
            val userId = finAppConfig.userId ?: ""
            val appId = host.appId

            if (userId.isNotEmpty() && appId.isNotEmpty()) {
                // 开关打开，使用国密对称加密
                val plainTextUserId = userId.takeIf { !storeConfig.encryptUserId }
                val encodedUserId =
                    if (storeConfig.encryptUserId) SdkCoreHolder.getSdkCoreManager().encodeContentBySM(userId) else null

                val request = AppletFavoriteStateChangeReq(
                    appId,
                    plainTextUserId,
                    encodedUserId
                )
                AppletApiProvider.getApi().addFavorite(
                    gson.toJson(storeConfig),
                    request
                ).enqueue(object : Callback<ApiResponse<AppletFavoriteStateChangeResp>> {
                    override fun onResponse(
                        call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                        response: Response<ApiResponse<AppletFavoriteStateChangeResp>>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body()!!
                            // The cached flag becomes true only after the server accepts the
                            // change; the cache is never updated before the response arrives.
                            val favorite =
                                FavoriteRecord(
                                    userId = userId,
                                    appId = appId,
                                    favorite = true
                                )
                            searchFavorite(userId, appId)?.also { favorites.remove(it) }
                            favorites.add(favorite)
                            // onSuccess runs after the cache update, so isFavorite already returns
                            // true inside it.
                            onSuccess()
                        } else {
                            FLog.d(
                                "RestUtil",
                                "response is not successful:$response"
                            )
                            val error = ApiError.convert(response)
                            Throwable(error.errorMsg.takeIf { it.isNotBlank() } ?: error.bodyError).also {
                                onError()
                                it.localizedMessage
                            }
                        }
                    }

                    override fun onFailure(
                        call: Call<ApiResponse<AppletFavoriteStateChangeResp>>,
                        t: Throwable
                    ) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        // A transport failure reports onError and leaves any cached flag
                        // unchanged.
                        onError()
                        t.localizedMessage
                    }
                })
                // Skips the fallback onError below once the request has been queued.
                return
            }
        }
        onError()
    }

}
