package com.syvonix.lib.applet.modules.applet_scope

/** The scopes (e.g. `scope.userLocation`) that a call of the applet needs. */
class ScopeRequest {
    /**
     * Order is kept and duplicates are allowed. Scopes are asked in this order.
     */
    val scopes = mutableListOf<String>()

    fun addScope(scope: String) {
        scopes.add(scope)
    }
}
