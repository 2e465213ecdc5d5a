/*
 * Declares the store's REST endpoints as Retrofit interfaces and builds both on one shared
 * Retrofit instance. Every endpoint takes the store config, serialized to JSON, in the
 * X-Fin-Store-Config header. The provider's interceptor turns that header into the real
 * destination and auth headers before the request leaves. Both interfaces share one client, one
 * Gson converter and one interceptor, so a caller only picks the plain or encrypted API and passes
 * the config JSON.
 */
package com.syvonix.lib.applet.net.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.addAuthHeaders
import com.syvonix.lib.applet.net.FinHttpManagerClientDefault
import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.netdisk.NetDiskOldUploadResponse
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.UserCryptoKeyReq
import com.syvonix.lib.applet.rest.model.UserCryptoKeyResp
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * The interceptor reads this header back as a FinStoreConfig and strips it. Its value must be JSON
 * that Gson can parse, or Gson throws inside the interceptor.
 */
private const val STORE_CONFIG = "X-Fin-Store-Config"

/** The store's plain API; each call names its store by the store config's JSON. */
interface AppletApi {
    /**
     * groupId is sent as the organId query. The relative path is appended to the store's apiServer
     * by the interceptor.
     */
    @GET("api/v1/mop/runtime/latest-basic-pack")
    fun getFrameworkInfo(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String,
        @Query("organId") groupId: String,
        @Query("sdkVersion") sdkVersion: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * The device id travels in its own header. The interceptor leaves that header in place next to
     * the auth headers it adds.
     */
    @POST("api/v1/mop/runtime/applet/gray-version/batch")
    fun queryGrayAppletVersionBatch(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("X-Fin-Device-Id") deviceId: String,
        @Body body: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    @POST("api/v1/mop/runtime/user/crypto-key")
    fun fetchUserCryptoKey(
        @Header(STORE_CONFIG) storeConfig: String,
        @Body body: UserCryptoKeyReq
    ): Call<ApiResponse<UserCryptoKeyResp>>

    /**
     * Retrofit leaves out a query whose value is null, so userId or encryptedUserId may be null
     * and is then simply absent.
     */
    @GET("api/v1/mop/runtime/applet/favorite/state")
    fun getAppletFavoriteState(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String,
        @Query("userId") userId: String?,
        @Query("encryptedUserId") encryptedUserId: String?
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Adding and removing a favorite take the same body and answer type; only the path differs.
     */
    @POST("api/v1/mop/runtime/applet/favorite/add")
    fun addFavorite(@Header(STORE_CONFIG) storeConfig: String, @Body body: AppletFavoriteStateChangeReq):
            Call<ApiResponse<AppletFavoriteStateChangeResp>>

    @POST("api/v1/mop/runtime/applet/favorite/remove")
    fun removeFavorite(@Header(STORE_CONFIG) storeConfig: String, @Body body: AppletFavoriteStateChangeReq):
            Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * offset and size are optional paging queries; null ones are omitted like the user ids.
     */
    @GET("api/v1/mop/runtime/applet/favorite/list")
    fun getFavoriteList(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("userId") userId: String?,
        @Query("encryptedUserId") encryptedUserId: String?,
        @Query("offset") offset: Int?,
        @Query("size") size: Int?
    ): Call<ApiResponse<FavoriteAppletListResp>>

    /** The legacy net-disk upload: the whole file in one part. */
    @Multipart
    @POST("api/v1/mop/netdisk/upload")
    fun resourceUpload(@Header(STORE_CONFIG) appConfig: String, @Part file: MultipartBody.Part):
            Call<ApiResponse<NetDiskOldUploadResponse>>

    /** One slice (index of sliceCount, from 1) of the file that originId names. */
    @Multipart
    @POST("api/v2/mop/netdisk/upload")
    fun resourceUpload(
        @Header(STORE_CONFIG) appConfig: String,
        @Query("sliceCount") sliceCount: Int,
        @Query("index") index: Int,
        @Query("originId") originId: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    @POST("api/v1/mop/runtime/feedback")
    fun submitFeedback(@Header(STORE_CONFIG) appConfig: String, @Body req: FeedbackReq): Call<ApiResponse<Any>>
}

/** The store's API whose answers are encrypted with the SDK secret and carry the request's uuid. */
interface EncryptedAppletApi {
    /**
     * The v2 counterpart of getFrameworkInfo, with the same queries plus uuid; the data comes
     * wrapped in EncryptInfo.
     */
    @GET("api/v2/mop/runtime/latest-basic-pack")
    fun getEncryptedFrameworkInfo(
        @Header(STORE_CONFIG) storeConfig: String,
        @Query("appId") appId: String,
        @Query("organId") groupId: String,
        @Query("sdkVersion") sdkVersion: String,
        @Query("uuid") uuid: String
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Same headers and body as the plain batch query, but under v2 and with the data wrapped in
     * EncryptInfo.
     */
    @POST("api/v2/mop/runtime/applet/gray-version/batch")
    fun queryEncryptedGrayAppletVersionBatch(
        @Header(STORE_CONFIG) storeConfig: String,
        @Header("X-Fin-Device-Id") deviceId: String,
        @Body body: GrayAppletVersionBatchReq
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>
}

/**
 * Hands out the store APIs. A call goes to the api server of the store it names, with the store's
 * auth headers.
 */
object AppletApiProvider {
    /**
     * Built on first use of either API. The interceptor replaces this base URL for every request
     * that carries a store config; only requests without one are sent to it.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl("http://store.invalid/")
            .client(FinHttpManagerClientDefault().newBuilder().addInterceptor(StoreInterceptor).build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    /**
     * Both interfaces are created lazily from the same Retrofit, so they share its client and
     * interceptor.
     */
    private val plainApi by lazy { retrofit.create(AppletApi::class.java) }
    private val cipherApi by lazy { retrofit.create(EncryptedAppletApi::class.java) }

    @JvmStatic
    fun getApi(): AppletApi = plainApi

    @JvmStatic
    fun getEncryptedApi(): EncryptedAppletApi = cipherApi

    private object StoreInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Gson returns null for a null header, so a request without the config header is
            // passed on unchanged.
            val config = gson.fromJson(request.header(STORE_CONFIG), FinStoreConfig::class.java)
                ?: return chain.proceed(request)
            // Trailing slashes of apiServer are trimmed before the request path is appended, so
            // "…/gw/" plus "/api/v1/mop/runtime/feedback" gives
            // "…/gw/api/v1/mop/runtime/feedback". The query is copied over separately because the
            // joined string carries none.
            val url = HttpUrl.get(config.apiServer.trimEnd('/') + request.url().encodedPath())
                .newBuilder().encodedQuery(request.url().encodedQuery()).build()
            // The config header is removed so its JSON does not reach the server. The auth headers
            // are built from the same config's sdkKey, fingerprint and cryptType.
            return chain.proceed(
                request.newBuilder().url(url).removeHeader(STORE_CONFIG)
                    .addAuthHeaders(config.sdkKey, config.fingerprint, config.cryptType).build()
            )
        }
    }
}
