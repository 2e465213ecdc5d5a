package com.syvonix.lib.applet.client

/**
 * The SDK's configuration: its stores, the user, and the licence key (finkey).
 */
class FinAppConfig {
    /**
     * init refuses an empty list. Blank store names in it are filled in during init.
     */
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
    /**
     * Passed to the licence check, which tells it each time a store fails.
     */
    var initConfigVerifyHandler: InitConfigVerifyHandler? = null
    /** The host's [com.syvonix.lib.applet.sdk.api.CapsuleHandler] class, told of the capsule's button clicks. */
    var capsuleHandlerClass: String? = null
    /** The host app's extra JS APIs: [com.syvonix.lib.applet.api.BaseApi] classes made with the applet screen's host. */
    var apiClasses: List<String> = emptyList()
    /** The host's [com.syvonix.lib.applet.sdk.api.IScopeSettingHandler] class. */
    var scopeSettingHandlerClass: String? = null
    /** The host's [com.syvonix.lib.applet.sdk.api.AboutAppletHandler] class. */
    var aboutAppletHandlerClass: String? = null
    /** The host's shortcut handler class; with one, add to desktop is offered for every applet. */
    var shortcutHandlerClass: String? = null
    var isFloatModel: Boolean = false
    var uiConfig: UIConfig = UIConfig()

    /**
     * Options of the applet screens. Each menu item shows unless its flag hides it.
     */
    class UIConfig {
        var floatWindowConfig: FloatWindowConfig? = null
        var isHideShareAppletMenu: Boolean = false
        var isHideSettingMenu: Boolean = false
        var isHideRefreshMenu: Boolean = false
        var isHideDebugMenu: Boolean = false
        var isHideFavoriteMenu: Boolean = false
        var isHideAddToDesktopMenu: Boolean = false
        var isHideFeedbackAndComplaints: Boolean = false
        var isHideClearCacheMenu: Boolean = false
        var isHideForwardMenu: Boolean = false
        var forwadMenuTitle: String? = null
        // 0 names no image, since Android resource ids are never 0.
        var forwardMenuImageRes: Int = 0
        /** 0 default, 1 simple, 2 menu v2 (when the applet's config has menuInfoV2). */
        private var moreMenuStyle: Int = 0
        private var moreMenuLogoConfig: LogoConfig = LogoConfig()

        fun getMoreMenuStyle(): Int = moreMenuStyle

        // The style is stored as given, with no check of its range.
        fun setMoreMenuStyle(style: Int) {
            moreMenuStyle = style
        }

        // The live object is returned and there is no setter, so the host sets the logo's look by
        // editing it.
        fun getMoreMenuLogoConfig(): LogoConfig = moreMenuLogoConfig
    }

    /** The look of the applet's avatar in the more menu. */
    class LogoConfig {
        var backgroundColor: Int = 0
        var borderColor: Int = 0
        var borderWidth: Float = 0f
        var borderCornerRadius: Float = 0f
    }

    class FloatWindowConfig {
        var floatMode: Boolean = false
    }
}
