/*
 * Sets up a local store for tests. A StoreServer over a folder starts as soon as the fixture is
 * built, so packages must already be in root; storeConfig and initSdk point the SDK at its address
 * with fixed credentials. The companion builds packages in the forms tests serve: plain zips,
 * zlib-deflated stream packages and password-encrypted zips. Result turns the SDK's asynchronous
 * callbacks into a value a test can wait for.
 */
package com.syvonix.lib.applet

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.stubs.store.StoreServer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A store stand-in serving a folder of packages made by the test (before it starts), and the SDK set up for it. */
class StoreFixture(val root: File, port: Int = 0) {
    val server = StoreServer(root, SDK_KEY, SDK_SECRET)
    /**
     * The URL uses the port that start returns rather than the one passed in.
     */
    val apiServer = "http://127.0.0.1:${server.start(port)}"

    fun storeConfig(encrypted: Boolean = false) = FinStoreConfig().also {
        it.apiServer = apiServer
        it.sdkKey = SDK_KEY
        it.sdkSecret = SDK_SECRET
        // encrypted asks for encrypted server data; the server was built with the same key and
        // secret.
        it.encryptServerData = encrypted
    }

    fun initSdk(app: Application, storeConfig: FinStoreConfig = storeConfig()): FinAppConfig {
        // The config lists only this store, under a fixed user id.
        val config = FinAppConfig().also { it.finStoreConfigs = listOf(storeConfig); it.userId = "user-1" }
        FinAppClient.init(app, config, result())
        return config
    }

    companion object {
        const val SDK_KEY = "test-sdk-key"
        const val SDK_SECRET = "test-sdk-secret"

        /** Writes a file of the served folder. */
        fun File.put(path: String, bytes: ByteArray): File = File(this, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

        /** A framework: its page frame. */
        val FRAMEWORK = mapOf("page-frame.html" to "<html><head></head><body>frame</body></html>")

        /** An applet with one page. */
        val APPLET = mapOf(
            "app.json" to """{"pages":["pages/index/index"],"entryPagePath":"pages/index/index"}""",
            "pages/index/index.html" to "<p>index</p>"
        )

        fun zip(entries: Map<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                entries.forEach { (name, text) ->
                    zip.putNextEntry(ZipEntry(name))
                    // The text is written with Kotlin's default UTF-8 encoding.
                    zip.write(text.toByteArray())
                    zip.closeEntry()
                }
            }
        }.toByteArray()

        /** A stream package: a zlib-deflated zip. */
        fun streamPackage(entries: Map<String, String>): ByteArray = ByteArrayOutputStream().also {
            // A default Deflater writes the zlib format, header and checksum included; use
            // finishes the stream before the bytes are read.
            DeflaterOutputStream(it).use { out -> out.write(zip(entries)) }
        }.toByteArray()

        /** A zip encrypted with password, holding the given files. */
        fun encryptedZip(target: File, password: String, files: Map<String, ByteArray>): File {
            // ZIP_STANDARD is the classic ZipCrypto scheme, shared by every file through these
            // parameters.
            val parameters = ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD }
            // Each file is added from memory with its own copy of the parameters carrying its
            // name; closing the ZipFile finishes the archive.
            ZipFile(target, password.toCharArray()).use { zip ->
                files.forEach { (name, bytes) ->
                    zip.addStream(bytes.inputStream(), ZipParameters(parameters).apply { fileNameInZip = name })
                }
            }
            return target
        }

        /** A callback whose result (or "error code msg") the test waits for. */
        fun <T> result() = Result<T>()
    }

    class Result<T> : FinCallback<T> {
        /**
         * Typed Any? because errors complete it normally with a string, so get returns either the
         * result or "error code msg"; any completion after the first is ignored.
         */
        private val future = CompletableFuture<Any?>()
        override fun onSuccess(result: T?) { future.complete(result) }
        override fun onError(code: Int, error: String?) { future.complete("error $code $error") }
        override fun onProgress(status: Int, info: String?) {}
        /**
         * Blocks for up to 20 seconds, then throws TimeoutException.
         */
        fun get(): Any? = future.get(20, TimeUnit.SECONDS)

        /** The same result, as the SDK's FinSimpleCallback. */
        val simple = object : FinSimpleCallback<T>() {
            // Forwards to the outer callback, so both forms complete the same future.
            override fun onSuccess(result: T) = this@Result.onSuccess(result)
            override fun onError(code: Int, error: String?) = this@Result.onError(code, error)
        }
    }
}
