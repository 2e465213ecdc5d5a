package com.syvonix.lib.applet.rest.model

/** The store's answer to a user-key request. */
class UserCryptoKeyResp(val encryptKey: String? = null, val iv: String? = null, val version: String? = null, val expireTime: Long = 0)

/** The user's current crypto key, valid until expireTime (ms). */
class UserCryptoKey(val encryptKey: String?, val iv: String?, val version: String?, val expireTime: Long)
