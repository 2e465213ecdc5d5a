package com.eclipsesource.v8

/**
 * STAND-IN for J2V8's V8 runtime (a JavaScript engine with native libraries that cannot be loaded here
 * on both Arm and x86). It keeps the global values it is given and runs no script.
 */
class V8 {
    val globals = HashMap<String, Any>()

    fun add(key: String, value: String): V8 = apply { globals[key] = value }

    fun add(key: String, value: Int): V8 = apply { globals[key] = value }

    fun add(key: String, value: Boolean): V8 = apply { globals[key] = value }
}
