package com.syvonix.lib.applet.sign

import com.syvonix.lib.applet.core.sdk.SdkCoreHolder
import com.syvonix.lib.applet.utils.DigestUtil

/**
 * Signs a request to the store: the fields, in the order given, joined with '&' and the secret,
 * digested with SM3 when encryptionType is "SM" and with md5 otherwise.
 */
object SignUtils {
    @JvmStatic
    fun sign(sdkSecret: String, encryptionType: String, vararg fields: String): String {
        // Example: fields "appIds=a,b" and "timestamp=1" with secret "s" digest
        // "appIds=a,b&timestamp=1&secret=s". The secret always comes last.
        val content = (fields.toList() + "secret=$sdkSecret").joinToString("&")
        return if (encryptionType.equals("SM", ignoreCase = true)) {
            SdkCoreHolder.getSdkCoreManager().messageDigestBySM(content)
        } else {
            DigestUtil.digest(content)
        }
    }
}
