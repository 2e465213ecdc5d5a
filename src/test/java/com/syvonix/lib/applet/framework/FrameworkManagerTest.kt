/*
 * Tests FrameworkManager against stores that a StoreFixture serves from a temporary folder. It
 * covers fetching framework info plain and encrypted, refusing info encrypted under a different
 * secret, downloading and unzipping a zip framework once and then reusing it, unpacking a streamed
 * package, and refusing a download that fails verification. The load helper wraps loadFramework
 * for a release applet "demo" and returns whatever the result holder got. Success is a
 * FrameworkInfo and failure is a string starting with "error" and a code, so tests tell the
 * outcomes apart by type.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.StoreFixture.Companion.FRAMEWORK
import com.syvonix.lib.applet.StoreFixture.Companion.put
import com.syvonix.lib.applet.StoreFixture.Companion.streamPackage
import com.syvonix.lib.applet.StoreFixture.Companion.zip
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class FrameworkManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built once per test instance, so the bytes served and the bytes hashed for the expected MD5
     * are the same.
     */
    private val frameworkZip = zip(FRAMEWORK)

    /**
     * Sets storeName to the digest of apiServer, the same name the tests pass to StorageUtil to
     * find the framework on disk. It blocks on result.get() until one callback has answered.
     */
    private fun load(store: StoreFixture): Any? {
        val config = store.storeConfig().also { it.storeName = DigestUtil.digest(it.apiServer) }
        val result = StoreFixture.result<FrameworkInfo>()
        // A new manager on every call, so reuse seen in a second load cannot come from this
        // instance's fields.
        FrameworkManager(app, FinAppConfig()).loadFramework(
            FinApplet().also { it.id = "demo"; it.appletType = "release" }, config, false, null,
            { result.onSuccess(it) }, { msg, code -> result.onError(code, msg) })
        return result.get()
    }

    @Test
    fun frameworkInfoComesPlainOrEncryptedForTheStore() {
        val store = StoreFixture(tmp.newFolder().apply { put("framework/1.0.0.zip", frameworkZip) })
        // Both modes must yield the same version and the hex MD5 of exactly the bytes served.
        listOf(false, true).forEach { encrypted ->
            val result = StoreFixture.result<FrameworkInfo>()
            FrameworkManager(app, FinAppConfig()).getFrameworkInfo(store.storeConfig(encrypted), result.simple)
            val info = result.get() as FrameworkInfo
            assertEquals("1.0.0", info.version)
            assertEquals(FileUtil.byteArrayToHexStr(java.security.MessageDigest.getInstance("MD5").digest(frameworkZip)), info.downMd5)
        }
    }

    @Test
    fun encryptedInfoThatDoesNotDecryptWithTheSecretIsRefused() {
        val store = StoreFixture(tmp.newFolder().apply { put("framework/1.0.0.zip", frameworkZip) })
        val result = StoreFixture.result<FrameworkInfo>()
        // The info is encrypted under the store's real secret, but the client decrypts with a
        // different one and must answer with error 12007.
        val config = store.storeConfig(encrypted = true).also { it.sdkSecret = "another-secret" }
        FrameworkManager(app, FinAppConfig()).getFrameworkInfo(config, result.simple)
        assertTrue((result.get() as String).startsWith("error 12007"))
    }

    @Test
    fun zipFrameworkIsDownloadedOnceVerifiedUnzippedAndThenReused() {
        val store = StoreFixture(tmp.newFolder().apply { put("framework/1.0.0.zip", frameworkZip) })
        val storeName = DigestUtil.digest(store.apiServer)

        // The first load downloads and unzips the framework, which leaves page-frame.html in its
        // version folder. The second load must find it there.
        assertEquals("1.0.0", (load(store) as FrameworkInfo).version)
        assertTrue(File(StorageUtil.getFrameworkDir(app, storeName, "1.0.0"), "page-frame.html").isFile)
        assertEquals("1.0.0", (load(store) as FrameworkInfo).version)
        // Counts GET requests for served files across both loads; one proves the second load did
        // not download again.
        assertEquals(1, store.server.requests.count { it.startsWith("GET /files/") })
    }

    @Test
    fun streamFrameworkIsDecompressedAsItArrives() {
        // Only a .ftpkg stream package is served here, so loading must take the streaming path.
        val store = StoreFixture(tmp.newFolder().apply { put("framework/2.0.0.ftpkg", streamPackage(FRAMEWORK)) })

        assertEquals("2.0.0", (load(store) as FrameworkInfo).version)
        val unpacked = StorageUtil.getStreamFrameworkFile(app, DigestUtil.digest(store.apiServer), "2.0.0")
        // The unpacked result is itself read as a zip, and its page-frame.html must match the
        // fixture's source text.
        ZipFile(unpacked).use { assertEquals(FRAMEWORK["page-frame.html"], it.getInputStream(it.getEntry("page-frame.html")).reader().readText()) }

        // A stream framework served without a sha256 is still checked, and the check answers.
        val checked = StoreFixture.result<Boolean>()
        val config = store.storeConfig().also { it.storeName = DigestUtil.digest(it.apiServer) }
        // Version 3.0.0 is not on disk and the info carries only an ftpkg URL. The callback's true
        // answer says an update is needed.
        FrameworkManager(app, FinAppConfig()).checkFrameworkNeedUpdate(config, FrameworkInfo("3.0.0", ftpkgUrl = "${store.apiServer}/files/framework/3.0.0.ftpkg"), true, true) { checked.onSuccess(it) }
        assertEquals(true, checked.get())
    }

    @Test
    fun downloadWithTheWrongMd5IsRefused() {
        val root = tmp.newFolder().apply { put("framework/1.0.0.zip", frameworkZip) }
        val store = StoreFixture(root)
        // The served zip is overwritten after the fixture is built. Per the test's name, the
        // downloaded bytes then fail the MD5 check.
        root.put("framework/1.0.0.zip", zip(mapOf("page-frame.html" to "tampered")))

        assertTrue((load(store) as String).startsWith("error 12020"))
        val storeName = DigestUtil.digest(store.apiServer)
        // After the refusal neither the downloaded archive nor an unpacked framework may remain
        // for that version.
        assertFalse(StorageUtil.getFrameworkArchiveFile(app, storeName, "1.0.0", 1).exists())
        assertFalse(StorageUtil.isFrameworkExists(app, storeName, "1.0.0"))
    }
}
