/*
 * Drives SplashActivity under Robolectric through its launch paths: the first-launch privacy
 * dialog answered no or yes, a later launch that waits one second, and an offline start from
 * bundled zips. Each path ends by checking the stored privacy flag, whether the SDK holds the
 * application, and the FinAppInfo JSON carried by the intent that opens FinAppHomeActivity. The
 * started intent is kept in a field so the offline test can then open the applet screen from it.
 */
package com.syvonix.applet_wrapper.ui.activity

import android.content.ComponentName
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AlertDialog
import com.syvonix.applet_wrapper.R
import com.syvonix.applet_wrapper.tool.PrivacyTools
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Set by startedAppInfo; the offline test builds the applet screen from it.
     */
    private var started: Intent? = null

    private fun startedAppInfo(): FinAppInfo {
        // nextStartedActivity takes the intent off the shadow's queue, so a second call returns
        // the next one or null.
        val started = shadowOf(app).nextStartedActivity.also { started = it }
        assertEquals(FinAppHomeActivity::class.java.name, started.component!!.className)
        return Gson().fromJson(started.getStringExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    @Test
    fun firstLaunchCancelStoresFalseAndCloses() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Runs what the button click posted to the main thread before the assertions read its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(PrivacyTools.isPrivacyConfirm(app))
        // Cancel stores an explicit false rather than leaving the key absent.
        assertTrue(app.getSharedPreferences("privacy", 0).contains("privacy_confirm"))
        assertTrue(splash.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun firstLaunchConfirmStoresTrueInitialisesTheSdkAndStartsTheAppletOnline() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(PrivacyTools.isPrivacyConfirm(app))
        // Confirming initialises the SDK with this application before the applet starts.
        assertSame(app, FinAppClient.application)
        val info = startedAppInfo()
        assertEquals(app.getString(R.string.fin_app_id), info.appId)
        assertEquals(app.getString(R.string.fin_api_server), info.finStoreConfig.apiServer)
        assertTrue(info.isSingleTask)
        assertTrue(info.isHideMiniProgramCloseButton)
        // No offline framework asset is added in this test, so the start carries no offline path.
        assertNull(info.offlineFrameworkZipPath)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun laterLaunchStartsTheAppletAfterOneSecondWithTheSdkInitialised() {
        PrivacyTools.setPrivacyConfirm(app, true)
        val launchedAt = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertSame(app, FinAppClient.application)

        val mainLooper = shadowOf(Looper.getMainLooper())
        assertNull(shadowOf(app).nextStartedActivity)
        // The start is scheduled one second after launch: the uptime at launch plus 1000 ms is the
        // next task time.
        assertEquals(launchedAt + 1000, mainLooper.nextScheduledTaskTime.toMillis())
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.fin_app_id), startedAppInfo().appId)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineStartCopiesBothZipsToTheCacheAndTheScreenShowsTheLicenceRefusalBeforeAnythingIsUnpacked() {
        val appId = app.getString(R.string.fin_app_id)
        // Used below both as the applet zip's password and as the name of the inner zip.
        val appletZipName = DigestUtil.digest("miniprogram$appId")
        val dir = File(app.cacheDir, "fixtures").apply { mkdirs() }
        // Each asset is an encrypted zip holding a JSON description and the inner zip of the
        // framework or applet; the framework archive takes its own digest as its password.
        addAssets(
            "offlineFramework.zip" to StoreFixture.encryptedZip(File(dir, "f.zip"), DigestUtil.digest("miniprogramframework"), mapOf(
                "framework.json" to """{"data":{"version":"1.0.0","downMd5":"","sequence":1}}""".toByteArray(),
                "framework.zip" to StoreFixture.zip(StoreFixture.FRAMEWORK))).readBytes(),
            "offlineMiniprogram.zip" to StoreFixture.encryptedZip(File(dir, "a.zip"), appletZipName, mapOf(
                "applet.json" to """{"version":"1.0.0"}""".toByteArray(),
                "$appletZipName.zip" to StoreFixture.zip(StoreFixture.APPLET))).readBytes())
        PrivacyTools.setPrivacyConfirm(app, true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Lets the one-second delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val info = startedAppInfo()
        // Both assets were copied into the cache directory under their asset names, and those
        // paths reach the applet screen.
        assertEquals(File(app.cacheDir, "offlineFramework.zip").path, info.offlineFrameworkZipPath)
        assertEquals(File(app.cacheDir, "offlineMiniprogram.zip").path, info.offlineAppletZipPath)
        // The store's licence check refused the start: nothing was preloaded.
        assertNull(StoreManager.getInstance(app, false).appletStore().getApplet(appId, FinAppletType.RELEASE))
        assertTrue(splash.isFinishing)

        // The applet screen opens and shows the refusal (the system binds its service).
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java),
            Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent()))
        // Opens the applet screen with the captured intent, as the system would after the splash
        // started it.
        val host = Robolectric.buildActivity(FinAppHomeActivity::class.java, started).setup().get().getAppHost()
        shadowOf(Looper.getMainLooper()).idle()
        // The failure text is the load-failed format filled with the SDK-init failure message and
        // 10000.
        assertEquals(app.getString(R.string.fin_applet_load_failed, app.getString(R.string.fin_applet_sdk_init_fail), 10000),
            host.loadingLayout().failureLayout.text.toString())
    }

    /** Adds files to the app's assets, as an APK holding them under assets/ would. */
    private fun addAssets(vararg files: Pair<String, ByteArray>) {
        val apk = File.createTempFile("assets", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            files.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        // AssetManager.addAssetPath is not public API, so it is reached by reflection to add the
        // temporary APK; files under its assets/ then open through app.assets.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(app.assets, apk.path)
    }
}
