package com.syvonix.lib.applet.client

/**
 * The SDK's configuration: its stores, the user, and the licence key (finkey).
 */
class FinAppConfig {
    var finStoreConfigs: List<FinStoreConfig> = emptyList()
    var userId: String? = null
    var channel: String? = null
    var phone: String? = null
    var memberUserId: String? = null
    var isDebugMode: Boolean = false
    var finkey: String? = null
    /** The host's [com.syvonix.lib.applet.service.localinterface.LocalInterfaceAppletHandler] class. */
    var localInterfaceAppletHandlerClass: String? = null
    /** How many used applets a periodic update check asks about. */
    var appletIntervalUpdateLimit: Int = 3
    var initConfigVerifyHandler: InitConfigVerifyHandler? = null
    /** The host's [com.syvonix.lib.applet.sdk.api.CapsuleHandler] class, told of the capsule's button clicks. */
    var capsuleHandlerClass: String? = null
    /** The host app's extra JS APIs: [com.syvonix.lib.applet.api.BaseApi] classes made with the applet screen's host. */
    var apiClasses: List<String> = emptyList()
    var uiConfig: UIConfig = UIConfig()

    class UIConfig {
        var floatWindowConfig: FloatWindowConfig? = null
    }

    class FloatWindowConfig {
        var floatMode: Boolean = false
    }
}
