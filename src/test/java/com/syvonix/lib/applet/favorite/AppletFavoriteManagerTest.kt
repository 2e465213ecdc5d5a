/*
 * Runs the favorite flow end to end under Robolectric against a StoreFixture that serves a
 * framework and the applet "demo". The test installs "demo", binds the real FinAppAIDLService, and
 * opens FinAppHomeActivity. Once the start is refused it loads the applet straight from the applet
 * store. It then waits for the screen's state sync and runs add, list, list with an encrypted user
 * id, and remove through the process-wide AppletFavoriteManager. After each step it checks both
 * the manager's cached state and the list the server returns. Asynchronous answers become plain
 * values by draining the main looper in idleUntil until they arrive.
 */
package com.syvonix.lib.applet.favorite

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.StoreFixture.Companion.APPLET
import com.syvonix.lib.applet.StoreFixture.Companion.FRAMEWORK
import com.syvonix.lib.applet.StoreFixture.Companion.put
import com.syvonix.lib.applet.StoreFixture.Companion.zip
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.manager.StoreManager
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.modules.store.FinAppletType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AppletFavoriteManagerTest {
    /**
     * A fresh folder for each test holds the files the fixture serves, so nothing on disk carries
     * over between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, so each use reads the application Robolectric has set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Polls condition and drains the main looper between tries, because callbacks from background
     * work are posted there and run only when it is idled. The 20 ms sleep lets background threads
     * progress. After 20 seconds it returns without failing, so the assertion that follows reports
     * what went wrong.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun screenSyncsTheStateAndTheStoreKeepsWhatIsAddedAndRemoved() {
        val fixture = StoreFixture(tmp.newFolder().apply {
            put("framework/1.0.0.zip", zip(FRAMEWORK))
            put("applets/demo/1.0.0.zip", zip(APPLET))
        })
        fixture.initSdk(app)
        val installed = StoreFixture.result<List<AppletDownLoadInfo>>()
        // Installs "demo" from the first configured store; the single expected entry confirms the
        // download was reported.
        FinAppClient.getFinStore(FinAppClient.finAppConfig.finStoreConfigs[0])!!.downloadApplets(app, listOf("demo"), true, installed.simple)
        assertEquals(listOf(AppletDownLoadInfo("demo", true, true)), installed.get())
        // Robolectric hands this binder to any bindService call for FinAppAIDLService, so the
        // screen talks to a real in-process service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java),
            Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(Intent()))
        // The screen reads its applet info and config as JSON extras, so both are serialized with
        // the same gson the SDK uses.
        val info = FinAppInfo().also {
            it.appId = "demo"
            it.appType = "release"
            it.requestType = "REMOTE"
            it.finStoreConfig = FinAppClient.finAppConfig.finStoreConfigs[0]
        }
        val intent = Intent(app, FinAppHomeActivity::class.java)
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_INFO, gson.toJson(info))
            .putExtra(FinAppHomeActivity.EXTRA_FIN_APP_CONFIG, gson.toJson(FinAppClient.finAppConfig))
        // setup() takes the activity through create, start, resume and visible before the host is
        // read.
        val host = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get().getAppHost()
        // The licence check refuses the start; the step after a passed check loads the applet.
        idleUntil { FinAppAIDLService.appletStates["demo"] == "failed:10000" }
        // Loads the installed record directly, standing in for the path a passed check would take.
        host.controller().loadDelegate().loadFromCache(StoreManager.getInstance(app, false).appletStore().getApplet("demo", FinAppletType.RELEASE)!!, host)
        val manager = AppletFavoriteManager.instance
        // The screen's sync has been answered (the manager is one per process: an earlier test may have left a state).
        val requests = fixture.server.requests
        // Both conditions are needed. The request alone does not prove its answer was applied. The
        // false state alone could be left over from an earlier test, because the manager is shared
        // across the process.
        idleUntil { synchronized(requests) { requests.any { it.contains("favorite/state") } } && manager.isFavorite("user-1", "demo") == false }
        // A short pause and a second check, so a state that changes after the first match still
        // fails the test.
        Thread.sleep(200)
        assertEquals(false, manager.isFavorite("user-1", "demo"))

        // Synchronized because the callbacks may be delivered on threads other than the test
        // thread.
        val results = Collections.synchronizedList(mutableListOf<Any?>())
        // Turns a callback pair into one value. It clears the list, runs the call, and polls until
        // an answer lands. single() fails if both callbacks fire or none does. A failure comes
        // back as the string "error", so the cast in list() throws instead of passing silently.
        fun <T> await(call: (onSuccess: (T) -> Unit, onError: () -> Unit) -> Unit): Any? {
            results.clear()
            call({ results.add(it) }, { results.add("error") })
            idleUntil { results.isNotEmpty() }
            return results.single()
        }
        // Asks for page 0 with up to 10 entries and keeps only the app ids. A null or "error"
        // answer makes the cast or the !! throw.
        val list = { (await<FavoriteAppletListResp?> { ok, error -> manager.getFavoriteList(host, 0, 10, ok, error) }
            as FavoriteAppletListResp).list!!.map { it.appId } }

        // Adding updates the manager's cached state directly, so isFavorite is true without
        // waiting for another sync.
        await<Unit> { ok, error -> manager.addFavorite(host, { ok(Unit) }, error) }
        assertEquals(true, manager.isFavorite("user-1", "demo"))
        assertEquals(listOf("demo"), list())
        // The user id goes SM-encrypted; the store finds the same user's favorites.
        host.finAppInfo.finStoreConfig.encryptUserId = true
        assertEquals(listOf("demo"), list())
        // Removal must clear both the cached state and the server list, which the two checks below
        // confirm.
        await<Unit> { ok, error -> manager.removeFavorite(host, { ok(Unit) }, error) }
        assertEquals(false, manager.isFavorite("user-1", "demo"))
        assertEquals(emptyList<String>(), list())
    }
}
