/*
 * Shows the splash layout and asks for privacy consent before anything else. If consent was stored
 * earlier, the SDK is initialized and the applet opens one second after initialization reports
 * back. Otherwise a dialog decides: confirming stores consent, initializes the SDK and opens the
 * applet at once, while cancelling stores refusal and closes the screen. Opening the applet builds
 * either an offline request from two bundled zips copied to the cache directory or an online
 * request. Any exception on the offline path falls back to the online one. Both paths share one
 * callback, and only a successful start closes the splash.
 */
package com.syvonix.applet_wrapper.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.syvonix.applet_wrapper.R
import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.applet_wrapper.tool.PrivacyTools
import com.syvonix.applet_wrapper.ui.dialog.PrivacyDialog
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest

import java.io.File

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (PrivacyTools.isPrivacyConfirm(this)) {
            // On this path the applet starts only from the initialization callback, and
            // startAppletDelay adds a one-second pause.
            FinAppInitTools.initFinSDK(application, { startAppletDelay() }, {})
        } else {
            // The SDK is not initialized until the user confirms, so nothing applet-related runs
            // while the dialog is open.
            PrivacyDialog(
                context = this,
                onConfirm = { onPrivacyConfirm() },
                onCancel = { onPrivacyCancel() }
            ).show()
        }
    }

    private fun onPrivacyConfirm() {
        // Consent is saved before initialization, so the next launch takes the direct branch of
        // onCreate without the dialog.
        PrivacyTools.setPrivacyConfirm(this, true)
        FinAppInitTools.initFinSDK(application, {
            startApplet()
        }, {})
    }

    private fun onPrivacyCancel() {
        // Saving false makes the dialog appear again on the next launch, and finishing here leaves
        // the SDK uninitialized.
        PrivacyTools.setPrivacyConfirm(this, false)
        finish()
    }

    private fun startAppletDelay() {
        // Posting to the main looper makes startApplet run on the main thread 1000 ms later.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                startApplet()
            }
        }, 1000L)
    }

    private fun startApplet() {
        // 检查assets中是否存在离线包文件
        // Offline mode requires both zips at the assets root; if either one is missing, the online
        // request is used.
        val assetFiles = assets.list("")
        // assets.list can return null, and `== true` turns that case into false, so the online
        // request is used.
        val hasOfflinePackage = assetFiles?.contains("offlineMiniprogram.zip") == true &&
                assetFiles.contains("offlineFramework.zip")

        // Only onSuccess finishes the activity, so after an error or during progress the splash
        // stays on screen.
        val callback = object : FinCallback<String> {
            override fun onSuccess(result: String?) {
                finish()
            }

            override fun onError(code: Int, errMsg: String?) {

            }

            override fun onProgress(percent: Int, status: String?) {

            }
        }

        if (hasOfflinePackage) {
            startOfflineApplet(callback)
        } else {
            startOnlineApplet(callback)
        }
    }

    private fun startOfflineApplet(callback: FinCallback<String>) {
        try {
            // Both zips are copied out of assets because the offline parameters take file paths in
            // the cache directory.
            // 复制离线小程序包到缓存目录
            val offlineMiniprogramZip = File(cacheDir, "offlineMiniprogram.zip")
            // Any earlier copy is removed and rewritten, so the cache always matches the zip
            // packaged in assets.
            if (offlineMiniprogramZip.exists()) {
                offlineMiniprogramZip.delete()
            }
            // The whole asset is read into memory, and `use` closes the asset stream afterwards.
            offlineMiniprogramZip.writeBytes(assets.open("offlineMiniprogram.zip").use { it.readBytes() })

            // 复制离线框架包到缓存目录
            val offlineFrameworkZip = File(cacheDir, "offlineFramework.zip")
            if (offlineFrameworkZip.exists()) {
                offlineFrameworkZip.delete()
            }
            offlineFrameworkZip.writeBytes(assets.open("offlineFramework.zip").use { it.readBytes() })

            // 构建离线小程序请求
            val request = IFinAppletRequest
                .fromAppId(getString(R.string.fin_api_server), getString(R.string.fin_app_id))
            // The framework path goes first and the miniprogram path second. Both strings are
            // built from the same cacheDir as the files written above.
            request.setOfflineParams(
                "${cacheDir}/offlineFramework.zip",
                "${cacheDir}/offlineMiniprogram.zip"
            )
            // These two flags match the online path, so both modes open the applet the same way.
            request.setSingleTask(true)
            request.setHideMiniProgramCloseButton(true)

            // 启动离线小程序
            FinAppClient.appletApiManager
                .startApplet(this, request, callback)
        } catch (e: Exception) {
            // The fallback covers a failed copy as well as an exception thrown by startApplet
            // itself, and it reuses the same callback.
            e.printStackTrace()
            // 如果离线模式失败，回退到普通模式
            startOnlineApplet(callback)
        }
    }

    /**
     * This request is the offline one without setOfflineParams: same server, app id and flags.
     */
    private fun startOnlineApplet(callback: FinCallback<String>) {
        val request = IFinAppletRequest
            .fromAppId(getString(R.string.fin_api_server), getString(R.string.fin_app_id))
        request.setSingleTask(true)
        request.setHideMiniProgramCloseButton(true)
        FinAppClient.appletApiManager
            .startApplet(
                this,
                request,
                callback
            )
    }
}
