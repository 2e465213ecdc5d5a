package com.syvonix.finclip.sdkcore.manager

import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.engines.SM4Engine
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.paddings.PKCS7Padding
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.encoders.Hex
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * The SDK core: the SM3 digest and SM4 cipher, and the decompressor of stream packages (zlib-deflated
 * archives), which unpacks a package while it is still arriving.
 */
class FinClipSDKCoreManager private constructor() {

    /**
     * Open streaming sessions. An entry lives from makeDecompressStart until makeDecompressEnd
     * removes it.
     */
    private val sessions = ConcurrentHashMap<Long, Session>()
    /**
     * Ids start at 1 and are never reused by this instance.
     */
    private val nextId = AtomicLong(1)

    /** The SM3 digest of content, as lower-case hex. */
    fun messageDigestBySM(content: String): String = Hex.toHexString(sm3(content.toByteArray()))

    /** content encrypted with the SDK's own SM4 key, as hex; null for null content. */
    fun encodeContentBySM(content: String?): String? =
        content?.let { Hex.toHexString(sm4(true, SDK_KEY, it.toByteArray())) }

    /** Hex that the store encrypted with SM4 under secret's key; null when it does not decrypt. */
    fun decodeContentBySM(content: String, secret: String): String? = try {
        // Any failure gives null, such as bad hex, or a wrong key that leaves invalid padding.
        String(sm4(false, keyOf(secret), Hex.decode(content)))
    } catch (e: Exception) {
        null
    }

    /** Unpacks the whole stream package at srcPath into dstPath. */
    fun makeDecompress(srcPath: String, dstPath: String) {
        // Expects zlib format, with the zlib header that Inflater reads by default. The whole
        // output is written before this returns.
        InflaterInputStream(File(srcPath).inputStream()).use { input ->
            FileOutputStream(dstPath).use { input.copyTo(it) }
        }
    }

    /** Starts unpacking into dstPath; the returned id is fed with [makeDecompressUpdate]. */
    fun makeDecompressStart(dstPath: String): Long {
        val id = nextId.getAndIncrement()
        sessions[id] = Session(FileOutputStream(dstPath))
        return id
    }

    /** Unpacks the next len bytes of the package and writes what they give at once. */
    fun makeDecompressUpdate(id: Long, data: ByteArray, len: Int) {
        val session = sessions[id] ?: throw IllegalStateException("no decompress session $id")
        // The loop below stops when the inflater wants more input, reaches the end of the stream
        // or asks for a dictionary. Bytes after the end of the stream are left unread.
        session.inflater.setInput(data, 0, len)
        // Output is written in chunks of up to 8192 bytes, so 20000 bytes go out as 8192 + 8192 +
        // 3616.
        val buffer = ByteArray(8192)
        while (true) {
            val count = session.inflater.inflate(buffer)
            if (count > 0) {
                session.output.write(buffer, 0, count)
            } else if (session.inflater.needsInput() || session.inflater.finished() || session.inflater.needsDictionary()) {
                break
            }
        }
        session.output.flush()
    }

    /**
     * Every started id should end here to free the inflater's native memory and close the file. An
     * unknown or already ended id does nothing.
     */
    fun makeDecompressEnd(id: Long) {
        sessions.remove(id)?.apply {
            inflater.end()
            output.close()
        }
    }

    private class Session(val output: FileOutputStream) {
        val inflater = Inflater()
    }

    class Builder {
        fun build(): FinClipSDKCoreManager = FinClipSDKCoreManager()
    }

    private companion object {
        /**
         * Derived from a fixed string, so this key is the same in every install.
         */
        val SDK_KEY = keyOf("com.syvonix.finclip.sdkcore")

        fun sm3(input: ByteArray): ByteArray {
            val digest = SM3Digest()
            digest.update(input, 0, input.size)
            // The SM3 digest is 32 bytes.
            return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
        }

        /** An SM4 key: the first 16 bytes of the SM3 digest of secret. */
        fun keyOf(secret: String): ByteArray = sm3(secret.toByteArray()).copyOf(16)

        fun sm4(encrypt: Boolean, key: ByteArray, input: ByteArray): ByteArray {
            val cipher = PaddedBufferedBlockCipher(SM4Engine(), PKCS7Padding())
            cipher.init(encrypt, KeyParameter(key))
            // getOutputSize is an upper bound. Encryption pads to the next 16-byte block: 20 bytes
            // become 32, and 16 bytes also become 32 (a full pad block). Decryption returns fewer
            // bytes, so the result is trimmed.
            val output = ByteArray(cipher.getOutputSize(input.size))
            val length = cipher.processBytes(input, 0, input.size, output, 0)
            // When decrypting, doFinal throws on invalid padding. decodeContentBySM turns that
            // into null.
            return output.copyOf(length + cipher.doFinal(output, length))
        }
    }
}
