package com.syvonix.stubs.store

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.encoders.Hex
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * STAND-IN for the applet store server (the real one is not available here). It listens on
 * 127.0.0.1 and serves, from the folder it is given:
 * - `framework/<version>.zip` or `framework/<version>.ftpkg`: the framework (the highest version,
 *   versions compared by number, part by part);
 * - `applets/<appId>/<version>.zip`: an applet in one package (`.ftpkg`: a stream package), or
 *   `applets/<appId>/<version>/<name>.zip`: an applet in packages (`__APP__` is the main one); the
 *   highest version of each applet; `applets/<appId>/icon.png`, its icon (served as a full url);
 *   `applets/<appId>/store.json`, its `name`, `description` and `projectType` (else its name is its id);
 * The checksums (md5 of zips, sha256 of stream packages) are computed when the server starts, so a
 * file changed afterwards is served with its old checksum, as a corrupted file would be.
 * It answers the endpoints of the SDK's store API (framework info, gray-version batch, user key;
 * plain and SM4-encrypted with the SDK secret) for the SDK key it is given, and `/files/...`. A signed
 * request (gray-version batch, user key) whose signature was not made with the SDK secret is refused.
 * It keeps each user's favorite applets (the user named plain or SM4-encrypted as the SDK core does),
 * writes uploaded files to `netdisk/<id>` (slices joined once the last is in) and keeps the feedback.
 */
class StoreServer(private val root: File, private val sdkKey: String, private val sdkSecret: String) {
    private val gson = Gson()
    private val checksums = HashMap<String, String>()
    private val userKeys = HashMap<String, JsonObject>()
    private val favorites = HashMap<String, LinkedHashSet<String>>()
    private var server: HttpServer? = null

    /** Feedback received so far, as sent. */
    val feedbacks = mutableListOf<JsonObject>()

    /** When set, the sliced upload answers 404, as a store without it does. */
    var slicedUploadMissing = false

    /** Requests answered so far, as "METHOD path". */
    val requests = mutableListOf<String>()

    /** Starts listening on 127.0.0.1:port (0 for any free port) and returns the port. */
    fun start(port: Int = 0): Int {
        root.walkTopDown().filter { it.isFile }.forEach { checksums[it.absolutePath] = checksum(it) }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, error(500, e.toString()))
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        synchronized(requests) { requests.add("${exchange.requestMethod} $path") }
        if (path.startsWith("/files/")) {
            val file = File(root, path.removePrefix("/files/"))
            if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) {
                send(exchange, 404, error(404, "no file $path"))
            } else {
                send(exchange, 200, file.readBytes())
            }
            return
        }
        if (exchange.requestHeaders.getFirst("X-Fin-Sdk-Key") != sdkKey) {
            send(exchange, 403, error(10005, "unknown sdk key"))
            return
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bytes = exchange.requestBody.readBytes()
        val body = bytes.toString(Charsets.UTF_8)
        if (!signedBySecret(path, body, exchange.requestHeaders.getFirst("X-Fin-Crypt-Type"))) {
            send(exchange, 403, error(10005, "wrong signature"))
            return
        }
        when (path) {
            "/api/v1/mop/runtime/latest-basic-pack" -> answer(exchange, frameworkInfo())
            "/api/v2/mop/runtime/latest-basic-pack" -> answerEncrypted(exchange, query["uuid"], frameworkInfo())
            "/api/v1/mop/runtime/applet/gray-version/batch" -> answer(exchange, batch(body))
            "/api/v2/mop/runtime/applet/gray-version/batch" ->
                answerEncrypted(exchange, gson.fromJson(body, JsonObject::class.java).get("uuid")?.asString, batch(body))
            "/api/v1/mop/runtime/user/crypto-key" -> answer(exchange, userKey(body))
            "/api/v1/mop/runtime/applet/favorite/state" -> answer(exchange, JsonObject().apply {
                addProperty("isFavorite", synchronized(favorites) { query["appId"] in favoritesOf(query["userId"], query["encryptedUserId"]) })
            })
            "/api/v1/mop/runtime/applet/favorite/add", "/api/v1/mop/runtime/applet/favorite/remove" -> {
                val request = gson.fromJson(body, JsonObject::class.java)
                val appIds = favoritesOf(request.get("userId")?.asString, request.get("encryptedUserId")?.asString)
                synchronized(favorites) {
                    if (path.endsWith("/add")) appIds.add(request.get("appId").asString) else appIds.remove(request.get("appId").asString)
                }
                answer(exchange, JsonObject())
            }
            "/api/v1/mop/runtime/applet/favorite/list" -> {
                val appIds = synchronized(favorites) { favoritesOf(query["userId"], query["encryptedUserId"]).toList() }
                val page = appIds.drop(query["offset"]?.toInt() ?: 0).take(query["size"]?.toInt() ?: appIds.size)
                answer(exchange, mapOf("total" to appIds.size, "list" to page.map { mapOf("appId" to it) }))
            }
            "/api/v1/mop/netdisk/upload" -> {
                val id = UUID.randomUUID().toString().replace("-", "").take(24)
                File(root, "netdisk/$id").apply { parentFile.mkdirs() }.writeBytes(parts(exchange, bytes).getValue("uploadFile"))
                answer(exchange, mapOf("resourceID" to id))
            }
            "/api/v2/mop/netdisk/upload" ->
                if (slicedUploadMissing) send(exchange, 404, error(404, "no endpoint $path")) else answer(exchange, slice(query, parts(exchange, bytes)))
            "/api/v1/mop/runtime/feedback" -> {
                answer(exchange, mapOf("id" to synchronized(feedbacks) { feedbacks.add(gson.fromJson(body, JsonObject::class.java)); feedbacks.size }))
            }
            else -> send(exchange, 404, error(404, "no endpoint $path"))
        }
    }

    private fun frameworkInfo(): JsonObject? {
        val file = File(root, "framework").listFiles().orEmpty()
            .filter { it.name.endsWith(".zip") || it.name.endsWith(".ftpkg") }
            .maxWithOrNull(byVersion) ?: return null
        return JsonObject().apply {
            addProperty("version", file.nameWithoutExtension)
            addProperty("sequence", 1)
            if (file.name.endsWith(".ftpkg")) {
                addProperty("ftpkgUrl", url(file))
                addProperty("ftpkgSha256", checksums[file.absolutePath])
            } else {
                addProperty("downUrl", url(file))
                addProperty("downMd5", checksums[file.absolutePath])
            }
        }
    }

    private fun batch(body: String): JsonObject {
        val appIds = gson.fromJson(body, JsonObject::class.java).getAsJsonArray("appletList")
            .map { it.asJsonObject.get("appId").asString }
        val items = appIds.mapNotNull { applet(it) }
        return JsonObject().apply { add("succDataList", gson.toJsonTree(items)) }
    }

    private fun applet(appId: String): JsonObject? {
        val latest = File(root, "applets/$appId").listFiles().orEmpty()
            .filter { it.isDirectory || it.name.endsWith(".zip") || it.name.endsWith(".ftpkg") }
            .maxWithOrNull(byVersion) ?: return null
        val framework = frameworkInfo()
        return JsonObject().apply {
            addProperty("appId", appId)
            addProperty("name", appId)
            // The applet's own store details, when its folder has them.
            File(root, "applets/$appId/store.json").takeIf { it.isFile }?.let { file ->
                val details = gson.fromJson(file.readText(), JsonObject::class.java)
                listOf("name", "description", "projectType").forEach { key -> details.get(key)?.let { add(key, it) } }
            }
            addProperty("version", version(latest))
            addProperty("sequence", 1)
            framework?.let { addProperty("frameworkVersion", it.get("version").asString) }
            File(root, "applets/$appId/icon.png").takeIf { it.isFile }?.let {
                addProperty("icon", "http://127.0.0.1:${server?.address?.port}" + url(it))
            }
            if (latest.isDirectory) {
                add("packages", gson.toJsonTree(latest.listFiles().orEmpty().filter { it.name.endsWith(".zip") }
                    .sortedBy { it.name }.map {
                        mapOf(
                            "name" to it.nameWithoutExtension,
                            "root" to if (it.nameWithoutExtension == "__APP__") "." else it.nameWithoutExtension,
                            "url" to url(it),
                            "fileMd5" to checksums[it.absolutePath]
                        )
                    }))
            } else if (latest.name.endsWith(".ftpkg")) {
                addProperty("ftpkgUrl", url(latest))
                addProperty("ftpkgSha256", checksums[latest.absolutePath])
            } else {
                addProperty("url", url(latest))
                addProperty("fileMd5", checksums[latest.absolutePath])
            }
        }
    }

    /**
     * Whether a signed request's `sign` is the SDK's: its fields, in alphabetical key order, joined with
     * '&' and `secret=<sdk secret>`, digested with SM3 for crypt type "SM" and with md5 otherwise.
     */
    private fun signedBySecret(path: String, body: String, cryptType: String?): Boolean {
        if (!path.endsWith("/gray-version/batch") && !path.endsWith("/user/crypto-key")) return true
        val request = gson.fromJson(body, JsonObject::class.java) ?: return false
        fun field(name: String) = "$name=${request.get(name)?.asString}"
        val fields = when (path) {
            "/api/v1/mop/runtime/user/crypto-key" -> listOf(field("appId"),
                field(if (request.get("encryptedUserId")?.asString.isNullOrEmpty()) "userId" else "encryptedUserId"),
                field("timestamp"), field("uuid"))
            else -> listOf("appIds=" + request.getAsJsonArray("appletList").joinToString(",") { it.asJsonObject.get("appId").asString },
                field("timestamp")) + if (path.startsWith("/api/v2/")) listOf(field("uuid")) else emptyList()
        }.sortedBy { it.substringBefore("=") }
        val content = (fields + "secret=$sdkSecret").joinToString("&").toByteArray()
        val digest = if (cryptType.equals("SM", ignoreCase = true)) sm3(content) else MessageDigest.getInstance("MD5").digest(content)
        return request.get("sign")?.asString == Hex.toHexString(digest)
    }

    /** A key for the applet's user, kept until it expires an hour after it is made. */
    private fun userKey(body: String): JsonObject {
        val request = gson.fromJson(body, JsonObject::class.java)
        val user = listOf("appId", "userId", "encryptedUserId").joinToString("|") { request.get(it)?.asString.orEmpty() }
        synchronized(userKeys) {
            val now = System.currentTimeMillis()
            userKeys[user]?.takeIf { it.get("expireTime").asLong > now }?.let { return it }
            val random = SecureRandom()
            return JsonObject().apply {
                addProperty("encryptKey", Hex.toHexString(ByteArray(16).also { random.nextBytes(it) }))
                addProperty("iv", Hex.toHexString(ByteArray(16).also { random.nextBytes(it) }))
                addProperty("version", (userKeys.size + 1).toString())
                addProperty("expireTime", now + 3600_000)
            }.also { userKeys[user] = it }
        }
    }

    /** The favorite applets of the user a request names by userId or by encryptedUserId. */
    private fun favoritesOf(userId: String?, encryptedUserId: String?): LinkedHashSet<String> {
        val user = userId?.takeIf { it.isNotEmpty() }
            ?: String(sm4(false, sm3(SDK_CORE_KEY.toByteArray()).copyOf(16), Hex.decode(encryptedUserId ?: throw IllegalArgumentException("no user"))))
        return synchronized(favorites) { favorites.getOrPut(user) { LinkedHashSet() } }
    }

    /**
     * Keeps slice `index` of the `sliceCount` slices of the file `originId` names; once all are in, joins
     * them into `netdisk/<id>` and answers its path, whose last part is the id.
     */
    private fun slice(query: Map<String, String>, parts: Map<String, ByteArray>): Map<String, String?> {
        val id = query.getValue("originId").replace("-", "").take(24)
        val slices = File(root, "netdisk/.slices/$id").apply { mkdirs() }
        File(slices, query.getValue("index")).writeBytes(parts.getValue("file"))
        val count = query.getValue("sliceCount").toInt()
        if (slices.list().orEmpty().size < count) return mapOf("path" to null)
        val file = File(root, "netdisk/$id")
        file.outputStream().use { out -> (1..count).forEach { out.write(File(slices, "$it").readBytes()) } }
        slices.deleteRecursively()
        return mapOf("path" to url(file))
    }

    /** The parts of a multipart/form-data request, by field name. */
    private fun parts(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        return String(body, Charsets.ISO_8859_1).split(boundary).drop(1).dropLast(1).associate { part ->
            Regex("; name=\"([^\"]*)\"").find(part)!!.groupValues[1] to
                part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun url(file: File) = "/files/" + file.relativeTo(root).invariantSeparatorsPath

    private fun answer(exchange: HttpExchange, data: Any?) {
        if (data == null) {
            send(exchange, 404, error(404, "nothing to serve"))
        } else {
            send(exchange, 200, gson.toJson(mapOf("errcode" to 0, "data" to data)).toByteArray())
        }
    }

    /** The data and the request's uuid, encrypted with SM4 under the first 16 bytes of SM3(secret). */
    private fun answerEncrypted(exchange: HttpExchange, uuid: String?, data: Any?) {
        if (data == null) {
            send(exchange, 404, error(404, "nothing to serve"))
            return
        }
        val plain = gson.toJson(mapOf("uuid" to uuid, "data" to data)).toByteArray()
        val encrypted = sm4(true, sm3(sdkSecret.toByteArray()).copyOf(16), plain)
        answer(exchange, mapOf("encryptData" to Hex.toHexString(encrypted)))
    }

    private fun sm4(encrypt: Boolean, key: ByteArray, input: ByteArray): ByteArray {
        val cipher = PaddedBufferedBlockCipher(SM4Engine(), PKCS7Padding())
        cipher.init(encrypt, KeyParameter(key))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val length = cipher.processBytes(input, 0, input.size, out, 0)
        return out.copyOf(length + cipher.doFinal(out, length))
    }

    private fun error(code: Int, message: String) = gson.toJson(mapOf("errcode" to code, "error" to message)).toByteArray()

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray) {
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun checksum(file: File): String {
        val digest = MessageDigest.getInstance(if (file.name.endsWith(".ftpkg")) "SHA-256" else "MD5")
        return Hex.toHexString(digest.digest(file.readBytes()))
    }

    private fun sm3(input: ByteArray): ByteArray {
        val digest = SM3Digest()
        digest.update(input, 0, input.size)
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }

    companion object {
        /** The secret whose SM3 digest keys the SDK core's SM4 encryption of user ids. */
        private const val SDK_CORE_KEY = "com.syvonix.finclip.sdkcore"

        /** The version a file or folder of packages is named by. */
        private fun version(file: File) = if (file.isDirectory) file.name else file.nameWithoutExtension

        /** Version names compared by number, part by part ("4.10.0" after "4.9.0"). */
        private val byVersion = Comparator<File> { a, b ->
            val x = version(a).split(".").map { it.toIntOrNull() ?: 0 }
            val y = version(b).split(".").map { it.toIntOrNull() ?: 0 }
            (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
        }

        /** `StoreServer <folder> <port> <sdkKey> <sdkSecret>`: serves the folder until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = StoreServer(File(args[0]), args[2], args[3]).start(args[1].toInt())
            println("store stand-in on http://127.0.0.1:$port")
        }
    }
}
