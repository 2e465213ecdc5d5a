/*
 * Signs a user crypto key request by passing the secret, the encryption type and key=value parts
 * to SignUtils, with the parts in alphabetical key order.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.sign.SignUtils
import com.syvonix.lib.applet.modules.ext.StringUtils

data class UserCryptoKeyReq(private val appId: String, private val userId: String?, private val encryptedUserId: String?) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // A null or empty encryptedUserId picks the plain branch, where a null userId is templated
        // as the text null.
        if (StringUtils.isNotNullOrEmpty(encryptedUserId)) {
            setSign(
                SignUtils.sign(sdkSecret, encryptionType, "appId=$appId", "encryptedUserId=$encryptedUserId", "timestamp=${getTimestamp()}", "uuid=${getUuid()}")
            )
        } else {
            setSign(
                SignUtils.sign(sdkSecret, encryptionType, "appId=$appId", "timestamp=${getTimestamp()}", "userId=$userId", "uuid=${getUuid()}")
            )
        }
    }
}
