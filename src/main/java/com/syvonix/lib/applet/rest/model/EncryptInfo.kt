package com.syvonix.lib.applet.rest.model

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.modules.common.gson

/**
 * Data the store sent encrypted with the SDK secret (SM4): a [DecryptInfo] holding the request's uuid.
 */
class EncryptInfo<T>(val encryptData: String = "") {

    /** Null when the data does not decrypt with secret. */
    fun decryptInfo(secret: String, clazz: Class<T>): DecryptInfo<T>? {
        // A null from the SM4 decode means the data did not decrypt with secret.
        val json = SdkCoreHolder.getSdkCoreManager().decodeContentBySM(encryptData, secret) ?: return null
        // The parameterized type lets gson build data as clazz; without it, data would not come
        // back as a T.
        val type = TypeToken.getParameterized(DecryptInfo::class.java, clazz).type
        return try {
            gson.fromJson<DecryptInfo<T>>(json, type)
        } catch (e: RuntimeException) {
            null
        }
    }
}

class DecryptInfo<T>(val uuid: String? = null, val data: T? = null)
