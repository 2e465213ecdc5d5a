/*
 * Builds the applet's slide-up "more" menu: a full-screen dimming layer that holds a content panel
 * with a header (avatar, title, type label), a list of built-in and registered items, and a cancel
 * button. A subclass inflates the layout and renders the items. create() wires the views.
 * updateLayout() must run before the first toggle() because it creates the animations and sizes
 * the panel. When the menu opens, animateShow() refreshes the header and builds the built-in items
 * from config flags, sometimes waiting on a JS bridge reply about forwarding. It then fetches
 * host-registered items over IPC and passes both lists to onMenuItemsLoaded(). The shared
 * isAnimating flag and the view's own visibility decide what toggle(), outside taps and item
 * clicks do.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.res.Configuration
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.PageProcess
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.applet_debug.AppletDebugManager
import com.syvonix.lib.applet.modules.applet_debug.isAppletDebugEnabled
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.shortcut.addToDesktop
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.UsingType
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem
import com.syvonix.lib.applet.sdk.api.AboutAppletHandler
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import com.syvonix.lib.applet.widget.ConfirmDialog
import com.google.gson.reflect.TypeToken
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * The FrameLayout itself is the dimming layer and the tap-outside area. Subclasses supply the
 * inflated layout, the optional MenuInfo and the item rendering, and report clicks through
 * onMenuItemClick.
 */
internal abstract class AbsMoreMenu(protected val appHost: AppHost) : FrameLayout(appHost.activity) {
    private val activity = appHost.activity
    private val finAppInfo = appHost.finAppInfo
    private val finAppConfig = appHost.finAppConfig
    private val appId = finAppInfo.appId
    /**
     * A blank avatar after orDefault() makes updateHeader hide ivAvatar instead of loading an
     * image.
     */
    private val appAvatar = finAppInfo.appAvatar.orDefault()

    /**
     * End colour of the background fade. bgValueAnimator goes from transparent to this colour on
     * show and plays back to transparent on hide.
     */
    private val backgroundColor by lazy {
        ContextCompat.getColor(context, R.color.color_99000000)
    }
    private val appletDebugManager by lazy {
        AppletDebugManager(context, appId)
    }

    protected open val contentBackgroundColor: Int
        get() = ContextCompat.getColor(context, R.color.fin_color_bg_more_menu_auto)

    protected open val contentBackgroundResource: Int
        get() = R.drawable.fin_applet_shape_more_menu

    protected open val itemDecoration: RecyclerView.ItemDecoration
        get() = MoreMenuItemDecoration()

    /**
     * Must be set before the menu is shown: buildMenuItems may ask it for the web view id, and
     * clicks read the URL and page path from it. Reading the lateinit field unset throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var moreMenuListener: MoreMenuListener

    private lateinit var showAnimation: Animation
    private lateinit var hideAnimation: Animation
    private lateinit var bgValueAnimator: ValueAnimator
    /**
     * Set to true when a show or hide starts and cleared only in the animation end listeners.
     * While it is true, toggle() and taps on the dim area do nothing.
     */
    private var isAnimating: Boolean = false

    private lateinit var rlContent: LinearLayout
    private lateinit var ivAvatar: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvAppType: TextView
    private lateinit var tvCancel: View

    /**
     * Created on the first getCachedView call and keyed by view id.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Only the first opening takes the delayed path in animateShow, which parks the panel off
     * screen before the enter animation runs.
     */
    private var firstToggle = true

    fun setMoreMenuListener(moreMenuListener: MoreMenuListener) {
        this.moreMenuListener = moreMenuListener
    }

    /**
     * Called from updateLayout and nowhere else shown, so every lateinit animation field exists
     * only after updateLayout has run. Each call replaces all three animations with new instances.
     */
    private fun initAnimations() {
        val showAnimationRes = R.anim.fin_applet_more_menu_content_enter
        val hideAnimationRes = R.anim.fin_applet_more_menu_content_exit
        showAnimation = AnimationUtils.loadAnimation(context, showAnimationRes)
        showAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animation?) {
                // Undoes the off-screen translation that the first opening in animateShow applies,
                // so the panel animates from its real position.
                rlContent.translationY = 0f
            }
        })


        hideAnimation = AnimationUtils.loadAnimation(context, hideAnimationRes)
        hideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Marks the overlay hidden. toggle() and animateHide() read this visibility to
                // choose the next direction.
                visibility = View.GONE
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })

        // ArgbEvaluator blends each colour channel separately, so the dim layer fades smoothly
        // over 300 ms. animateHide calls reverse() on this same animator to fade back out.
        bgValueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), Color.TRANSPARENT, backgroundColor).apply {
            addUpdateListener { animation: ValueAnimator ->
                setBackgroundColor(animation.animatedValue as Int)
            }
            duration = 300
        }
    }

    /**
     * For games, readiness comes from PageProcess's init flag. For other applets the current
     * page's web view must report ready, and a missing page or web view counts as not ready. Share
     * and forward items depend on this check.
     */
    private fun isWebViewReady(): Boolean {
        return if (finAppInfo.isGame) {
            PageProcess.get(activity).isGamePendingStartInitCompleted
        } else {
            appHost.getPage()?.pageCore?.pageWebView?.isReady() == true
        }
    }

    /**
     * A custom handler takes over only when it exists and returns true from
     * customizeSettingPageOnAppletInfo. In every other case the built-in settings page opens.
     */
    private fun goToSettingPage() {
        val handler = IScopeSettingHandler.getInstance(finAppConfig.scopeSettingHandlerClass)
        if (handler == null || !handler.customizeSettingPageOnAppletInfo(finAppInfo.toFinApplet())) {
            MoreMenuHelper.goToSettingPage(context, appId, finAppInfo.appTitle)
        } else {
            handler.openCustomizeSettingPage(context, finAppInfo.toFinApplet())
        }
    }

    /**
     * Release builds never show a type label. Other types show the localized type text, and the
     * label is hidden when that text is null or blank.
     */
    private fun updateAppTypeText() {
        if (finAppInfo.appType == "release") {
            tvAppType.visibility = View.GONE
            tvAppType.text = ""
        } else {
            val text = finAppInfo.getAppTypeText(context)
            if (text.isNullOrBlank()) {
                tvAppType.visibility = View.GONE
                tvAppType.text = ""
            } else {
                tvAppType.visibility = View.VISIBLE
                tvAppType.text = text
            }
        }
    }

    /**
     * Mirrors the capsule's current-use indicator (location or microphone) in the tvUsing row. A
     * SimpleMoreMenu returns before any lookup, so its layout is never searched for tvUsing.
     */
    private fun updateUsingView() {
        if (this is SimpleMoreMenu) {
            return
        }

        val currentUsing = activity.findViewById<CapsuleView>(R.id.capsuleView).currentUsing
        // The capsule view is looked up on the activity, but tvUsing is looked up inside this menu
        // through the cache.
        val tvUsing = getCachedView(R.id.tvUsing) as TextView
        when (currentUsing) {
            UsingType.LOCATION -> {
                tvUsing.setBackgroundResource(R.drawable.fin_applet_using_location_bg)
                tvUsing.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
                        activity, R.drawable.fin_applet_more_menu_using_location),
                        null, null, null)
                tvUsing.text = context.getString(R.string.fin_applet_more_menu_using_location)
                tvUsing.visibility = View.VISIBLE
                // Tapping the indicator opens the permission settings and then closes the menu.
                tvUsing.setOnClickListener {
                    goToSettingPage()
                    animateHide()
                }
            }

            UsingType.RECORD -> {
                tvUsing.setBackgroundResource(R.drawable.fin_applet_using_record_bg)
                tvUsing.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
                        activity, R.drawable.fin_applet_more_menu_using_record),
                        null, null, null)
                tvUsing.text = context.getString(R.string.fin_applet_more_menu_using_microphone)
                tvUsing.visibility = View.VISIBLE
                tvUsing.setOnClickListener {
                    goToSettingPage()
                    animateHide()
                }
            }

            else -> {
                // Resets every property the other branches set, including the click listener, so
                // an earlier location or record state does not remain once use stops.
                tvUsing.background = null
                tvUsing.setCompoundDrawables(null, null, null, null)
                tvUsing.text = ""
                tvUsing.visibility = View.GONE
                tvUsing.setOnClickListener(null)
            }
        }
    }

    /**
     * Leaves the overlay GONE, so the first toggle() shows it. Styles the avatar from the UI
     * config's logo settings, wires the about row and the cancel button, and returns the inflated
     * view.
     */
    open fun create(): View {
        visibility = View.GONE
        val view = inflateView()
        view.findViewById<View>(R.id.rlAboutApplet)
            .setOnClickListener { goToAboutPage() }

        ivAvatar = view.findViewById(R.id.ivAvatar)
        val uiConfig = finAppConfig.uiConfig
        ivAvatar.setBackgroundColor(uiConfig.getMoreMenuLogoConfig().backgroundColor)
        (ivAvatar as? RoundedImageView)?.also {
            it.setBorderColor(uiConfig.getMoreMenuLogoConfig().borderColor)
            // The config gives sizes in dp. dp2px converts them to pixels for the image view.
            it.borderWidth = it.context.dp2px(uiConfig.getMoreMenuLogoConfig().borderWidth).toFloat()
            it.cornerRadius = it.context.dp2px(uiConfig.getMoreMenuLogoConfig().borderCornerRadius)
        }
        tvTitle = view.findViewById(R.id.tvTitle)
        tvAppType = view.findViewById(R.id.tvAppType)
        updateAppTypeText()
        tvCancel = view.findViewById(R.id.tvCancel)
        tvCancel.setOnClickListener { toggle() }
        rlContent = view.findViewById(R.id.rlContent)
        rlContent.setBackgroundResource(contentBackgroundResource)
        // On Android, setting even a null click listener makes the panel clickable. Taps on the
        // panel are therefore consumed and do not reach the overlay listener below, which would
        // close the menu.
        rlContent.setOnClickListener(null)

        // A tap on the dimmed area outside the panel closes the menu, unless a show or hide is
        // still running.
        setOnClickListener {
            if (!isAnimating) {
                animateHide()
            }
        }

        return view
    }

    protected abstract fun inflateView(): View

    /**
     * Closes the menu first. The built-in about page opens when there is no custom handler or when
     * the handler returns false.
     */
    protected open fun goToAboutPage() {
        toggle()
        val handler = AboutAppletHandler.getInstance(finAppConfig.aboutAppletHandlerClass)
        if (handler == null || !handler.goToAboutPage(context, finAppInfo)) {
            MoreMenuHelper.goToAboutPage(context, appId)
        }
    }

    /**
     * Asks the host process over IPC for every item registered for this appId. A failure, a
     * cancel, a JSON parse error and an exception while calling each end in callback(emptyList()).
     */
    private fun loadRegisteredMenuItems(callback: (List<MoreMenuItem>) -> Unit) {
        appHost.invokeAidlServerApi("getRegisteredMoreMenuItems") {
            try {
                getRegisteredMoreMenuItems(appId, object : IpcCallback.Stub() {
                    override fun onFailure(code: Int, error: String?) {
                        callback(emptyList())
                    }

                    override fun onCancel() {
                        callback(emptyList())
                    }

                    override fun onSuccess(result: String?) {
                        try {
                            // The TypeToken keeps the generic List<MoreMenuItem> type for Gson. A
                            // null result parses to null, which becomes an empty list.
                            val registeredItems: List<MoreMenuItem>? = gson.fromJson(result,
                                    object : TypeToken<List<MoreMenuItem>>() {}.type)
                            FLog.d(TAG, "registeredMenuItems : $registeredItems")
                            callback(registeredItems ?: emptyList())
                        } catch (e: Exception) {
                            e.printStackTrace()
                            callback(emptyList())
                        }
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                callback(emptyList())
            }
        }
    }

    /**
     * Hides first, then rebuilds the animations and sizes the panel. Portrait or float mode gives
     * MATCH_PARENT. Landscape uses the window height as the width, so the panel is as wide as the
     * screen is tall. Tablets always get 420 dp, whatever the orientation.
     */
    open fun updateLayout(layoutType: Int) {
        //hide first
        animateHide()

        // Must run before the menu is first shown, because animateShow and animateHide use these
        // lateinit animations.
        initAnimations()

        val contentParams = rlContent.layoutParams
        contentParams.width = if (layoutType == Configuration.ORIENTATION_PORTRAIT || finAppConfig.isFloatModel) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            context.windowHeight()
        }
        if (context.isTablet()) {
            contentParams.width = context.dp2px(420)
        }
        contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        rlContent.layoutParams = contentParams
    }

    /**
     * Starts building the menu items, then calls onReady right away. The items reach
     * onMenuItemsLoaded later, possibly after an IPC or JS bridge round trip, so the panel can
     * start its enter animation before the list is filled.
     */
    private fun updateHeader(onReady: () -> Unit) {
        if (appAvatar.isBlank()) {
            ivAvatar.visibility = View.GONE
        } else {
            ivAvatar.visibility = View.VISIBLE
            context.loadImage(ivAvatar, appAvatar)
        }
        tvTitle.text = finAppInfo.appTitle.orDefault()
        applyScreenOrientation(context.screenOrientation())
        onReady()
    }

    private fun applyScreenOrientation(screenOrientation: Int) {
        buildMenuItems(screenOrientation)
    }

    /**
     * Hands the built-in items and the registered items, once they arrive, to the subclass in one
     * call.
     */
    private fun loadMenuItems(screenOrientation: Int, normalItems: MutableList<MoreMenuItem>) {
        getMenuItems { registeredItems ->
            onMenuItemsLoaded(screenOrientation, normalItems, registeredItems)
        }
    }

    /**
     * Without a MenuInfo, every registered item is shown. With one, only the registered items
     * whose ids it lists are shown.
     */
    open fun getMenuItems(onRegisteredMenuItemsLoaded: (List<MoreMenuItem>) -> Unit) {
        val menuInfo = getMenuInfo()
        FLog.d(TAG, "getRegisteredMoreMenuItems menuInfo : $menuInfo")
        if (menuInfo == null) {
            loadRegisteredMenuItems(onRegisteredMenuItemsLoaded)
        } else {
            loadRegisteredItemsFromMenuInfo(menuInfo.list, onRegisteredMenuItemsLoaded)
        }
    }

    internal abstract fun getMenuInfo(): MenuInfo?

    fun loadRegisteredItemsFromMenuInfo(menuInfoItems: List<MenuInfoItem>?, onRegisteredMenuItemsLoaded: (List<MoreMenuItem>) -> Unit) {
        FLog.d(TAG, "getRegisteredMoreMenuItemsOnMenuInfoExist menuInfoItems : $menuInfoItems")
        // A null or empty menu info list shows no registered items at all and skips the IPC call
        // entirely.
        if (menuInfoItems.isNullOrEmpty()) {
            onRegisteredMenuItemsLoaded(emptyList())
        } else {
            // Example: the menu info lists ids [a, c] and the host returns items [a, b]. Only item
            // a is passed on.
            appHost.invokeAidlServerApi("getRegisteredMoreMenuItems") {
                try {
                    getRegisteredMoreMenuItems(appId, object : IpcCallback.Stub() {
                        override fun onFailure(code: Int, error: String?) {
                            onRegisteredMenuItemsLoaded(emptyList())
                        }

                        override fun onCancel() {
                            onRegisteredMenuItemsLoaded(emptyList())
                        }

                        override fun onSuccess(result: String?) {
                            try {
                                val registeredItems: List<MoreMenuItem>? = gson.fromJson(result,
                                        object : TypeToken<List<MoreMenuItem>>() {}.type)
                                // Only the registered items that the menu info lists are kept
                                onRegisteredMenuItemsLoaded(registeredItems.orEmpty().filter { item ->
                                    menuInfoItems.any { it.id == item.id }
                                })
                            } catch (e: Exception) {
                                e.printStackTrace()
                                onRegisteredMenuItemsLoaded(emptyList())
                            }
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    onRegisteredMenuItemsLoaded(emptyList())
                }
            }
        }
    }

    /**
     * normalItems is passed as a mutable list, in the order buildMenuItems created it, with
     * forward already inserted.
     */
    abstract fun onMenuItemsLoaded(screenOrientation: Int, normalItems: MutableList<MoreMenuItem>, registeredItems: List<MoreMenuItem>)

    /**
     * The order of the appends sets the menu order: share, setting, refresh, debug, favorite,
     * desktop, feedback, clear cache. Forward is inserted afterwards. On each branch of the
     * forward check, onItemsReady runs once, inside the bridge callback when the page has to be
     * asked.
     */
    private fun buildMenuItems(screenOrientation: Int) {
        val normalItems = mutableListOf<MoreMenuItem>()
        val onItemsReady = { loadMenuItems(screenOrientation, normalItems) }

        val uiConfig = finAppConfig.uiConfig
        // Style 1 uses the light icon set. Any other style, or a null uiConfig, uses the _auto
        // icons.
        val isLight = (uiConfig?.getMoreMenuStyle() ?: -1) == 1

        // Offline web applets get the share item without waiting for the web view. Other applets
        // need isWebViewReady().
        if (uiConfig?.isHideShareAppletMenu != true && (finAppInfo.isOfflineWeb() || isWebViewReady())) {
            val shareIcon = if (isLight) {
                R.drawable.fin_applet_more_menu_item_share_applet
            } else {
                R.drawable.fin_applet_more_menu_item_share_applet_auto
            }
            val shareTitle = context.getString(R.string.fin_applet_more_menu_share_applet)
            normalItems.add(MoreMenuItem(id = "internalShare", icon = shareIcon, title = shareTitle))
        }

        if (uiConfig?.isHideSettingMenu != true) {
            val settingIcon = if (isLight) {
                R.drawable.fin_applet_more_menu_item_setting
            } else {
                R.drawable.fin_applet_more_menu_item_setting_auto
            }
            val settingTitle = context.getString(R.string.fin_applet_more_menu_setting)
            normalItems.add(MoreMenuItem(id = "internalSetting", icon = settingIcon, title = settingTitle))
        }

        if (uiConfig?.isHideRefreshMenu != true) {
            val refreshIcon = if (isLight) {
                R.drawable.fin_applet_more_menu_item_refresh_normal
            } else {
                R.drawable.fin_applet_more_menu_item_refresh_normal_auto
            }
            val refreshTitle = context.getString(R.string.fin_applet_more_menu_refresh).orDefault()
            normalItems.add(MoreMenuItem(id = "internalRestart", icon = refreshIcon, title = refreshTitle))
        }

        // Only non-release, non-offline-web applets get a debug item. It reads "close" or "open"
        // depending on whether debugging is on now, so one entry switches the mode.
        if (!finAppInfo.isOfflineWeb() && !finAppConfig.uiConfig.isHideDebugMenu && finAppInfo.appType != "release") {
            var itemTitle: String
            var itemId: String
            if (isAppletDebugEnabled(context, finAppConfig, finAppInfo)) {
                itemTitle = context.getString(R.string.fat_close_debug)
                itemId = "internalCloseDebug"
            } else {
                itemTitle = context.getString(R.string.fat_open_debug)
                itemId = "internalOpenDebug"
            }

            val iconRes = if (isLight) {
                R.drawable.fin_applet_more_menu_item_debug
            } else {
                R.drawable.fin_applet_more_menu_item_debug_auto
            }
            normalItems.add(MoreMenuItem(id = itemId, icon = iconRes, title = itemTitle))
        }

        // A null favorite state leaves the item out. Otherwise the item is offered only for
        // release applets that are not local, and it switches between favorite and cancel
        // favorite.
        val hasFavorite = AppletFavoriteManager.instance.isFavorite(finAppConfig.userId, appId)
        if (!finAppInfo.isLocalApplet() && finAppInfo.appType == "release" && hasFavorite != null &&
                uiConfig?.isHideFavoriteMenu != true) {
            val iconRes = if (hasFavorite) {
                if (isLight) {
                    R.drawable.fin_applet_more_menu_item_cancel_favorite
                } else {
                    R.drawable.fin_applet_more_menu_item_cancel_favorite_auto
                }
            } else if (isLight) {
                R.drawable.fin_applet_more_menu_item_favorite
            } else {
                R.drawable.fin_applet_more_menu_item_favorite_auto
            }

            val itemTitle: String
            val itemId: String
            if (hasFavorite) {
                itemTitle = context.getString(R.string.fin_applet_more_menu_cancel_favorite)
                itemId = "internalCancelFavorite"
            } else {
                itemTitle = context.getString(R.string.fin_applet_more_menu_favorite)
                itemId = "internalFavorite"
            }
            val favoriteItem = MoreMenuItem(
                    id = itemId,
                    icon = iconRes,
                    title = itemTitle)
            normalItems.add(favoriteItem)
        }

        // Add-to-desktop appears when a shortcut handler class is configured, or, without one, for
        // release applets that are not local.
        if (uiConfig?.isHideAddToDesktopMenu != true &&
                (!finAppConfig.shortcutHandlerClass.isNullOrEmpty() ||
                        (!finAppInfo.isLocalApplet() && finAppInfo.appType == "release"))) {
            val iconRes = if (isLight) {
                R.drawable.fin_applet_more_menu_item_desktop
            } else {
                R.drawable.fin_applet_more_menu_item_desktop_auto
            }
            val desktopTitle = context.getString(R.string.fin_applet_more_menu_desktop)
            normalItems.add(MoreMenuItem(id = "internalAddToDesktop", icon = iconRes, title = desktopTitle))
        }

        if (uiConfig?.isHideFeedbackAndComplaints != true) {
            val iconRes = if (isLight) {
                R.drawable.fin_applet_more_menu_item_feedback
            } else {
                R.drawable.fin_applet_more_menu_item_feedback_auto
            }
            val feedbackTitle = context.getString(R.string.fin_applet_more_menu_feedback_and_complaint)
            normalItems.add(MoreMenuItem(id = "internalFeedback", icon = iconRes, title = feedbackTitle))
        }

        if (!finAppConfig.uiConfig.isHideClearCacheMenu) {
            val iconRes = if (isLight) {
                R.drawable.fin_applet_more_menu_item_clean_cache
            } else {
                R.drawable.fin_applet_more_menu_item_clean_cache_auto
            }
            val cleanCacheTitle = context.getString(R.string.fat_clear_cache)
            normalItems.add(MoreMenuItem(id = "internalClearCache", icon = iconRes, title = cleanCacheTitle))
        }

        // Forward needs a ready web view and is never offered for offline web applets.
        if ((uiConfig?.isHideForwardMenu != true) && !finAppInfo.isOfflineWeb() && isWebViewReady()) {
            // Forward goes right after share, or first when share is not listed.
            val forwardIndex = if (normalItems.firstOrNull()?.id == "internalShare") 1 else 0
            // A title set in forwadMenuTitle overrides the localized default.
            val forwardTitle: String = uiConfig?.forwadMenuTitle
                    ?: context.getString(R.string.fin_applet_more_menu_forward)
            // A resource id of 0 means no custom icon, so the light or auto default is used.
            var iconRes: Int = uiConfig?.forwardMenuImageRes ?: 0
            if (iconRes == 0) {
                iconRes = if (isLight) {
                    R.drawable.fin_applet_more_menu_item_forward
                } else {
                    R.drawable.fin_applet_more_menu_item_forward_auto
                }
            }

            // The page's flag has three states. True adds an enabled item, false adds a disabled
            // one, and null asks the page through the JS bridge.
            val showForwardMenu = appHost.getPage()?.pageCore?.showForwardMenu
            if (showForwardMenu == true) {
                normalItems.add(forwardIndex, MoreMenuItem(
                        id = "internalForward",
                        icon = iconRes,
                        title = forwardTitle
                ))
                onItemsReady()
            } else if (showForwardMenu == false) {
                normalItems.add(forwardIndex, MoreMenuItem(
                        id = "internalForward",
                        icon = iconRes,
                        title = forwardTitle,
                        isEnable = false
                ))
                onItemsReady()
            } else {
                val forwardIcon = iconRes
                // Sends onShareAppMessage with isCheck and waits for the reply before any items
                // are delivered. A reply without isAllowShareMessage counts as allowed, so "{}"
                // gives true. An unparsable reply counts as refused and leaves the item out.
                // forwardIndex is still valid here, because nothing else changes normalItems
                // before the callback.
                appHost.sendToServiceJSBridge("onShareAppMessage", """{"isCheck":true}""", moreMenuListener.getWebViewId(),
                        ValueCallback<String> { result ->
                            val isAllowShareMessage = try {
                                JSONObject(result).optBoolean("isAllowShareMessage", true)
                            } catch (e: Exception) {
                                false
                            }
                            if (isAllowShareMessage) {
                                normalItems.add(forwardIndex, MoreMenuItem(
                                        id = "internalForward",
                                        icon = forwardIcon,
                                        title = forwardTitle
                                ))
                            }
                            onItemsReady()
                        })
            }
        } else {
            onItemsReady()
        }
    }

    /**
     * The view's visibility is the open or closed state. A call made while an animation runs is
     * dropped rather than queued.
     */
    fun toggle() {
        if (isAnimating) {
            return
        } else if (visibility != View.VISIBLE) {
            animateShow()
        } else {
            animateHide()
        }
    }

    /**
     * Does nothing when the menu is already hidden, which lets updateLayout call it without
     * checking. The hide listener sets GONE when the exit animation ends.
     */
    private fun animateHide() {
        if (visibility != View.VISIBLE) {
            return
        }
        isAnimating = true
        rlContent.startAnimation(hideAnimation)
        bgValueAnimator.reverse()
    }

    /**
     * The current-use row and the header are refreshed on every opening, so they reflect the state
     * at that moment. isAnimating is set before the menu items are rebuilt.
     */
    private fun animateShow() {
        updateUsingView()
        isAnimating = true
        updateHeader {
            context.runOnUiThread {
                if (firstToggle) {
                    // First opening: the panel is moved 10000 px down, the overlay is made
                    // visible, and the animations start 50 ms later. Until the enter animation
                    // starts, the panel is drawn off screen, not at its final place.
                    rlContent.translationY = 10000f
                    visibility = View.VISIBLE
                    postDelayed({
                        rlContent.startAnimation(showAnimation)
                        bgValueAnimator.start()
                    }, 50)
                } else {
                    visibility = View.VISIBLE
                    rlContent.startAnimation(showAnimation)
                    bgValueAnimator.start()
                }
                // Cleared after the first opening, so later openings start the animations at once.
                firstToggle = false
            }
        }
    }

    /**
     * Closes the menu through toggle() before acting; if an animation is running, that toggle is
     * ignored. Built-in ids map to fixed actions, and any other id is a registered or page-defined
     * item.
     */
    protected fun onMenuItemClick(menuItem: MoreMenuItem) {
        toggle()
        when (menuItem.id) {
            "internalFavorite" -> MoreMenuHelper.requestAppletFavoriteStateChange(activity)
            "internalCancelFavorite" -> MoreMenuHelper.requestAppletFavoriteStateChange(activity)
            "internalAddToDesktop" ->
                addToDesktop(activity, finAppInfo, moreMenuListener.getUrl().orEmpty())

            "internalClearCache" -> {
                // The confirm dialog cannot be dismissed by back or by tapping outside. Only
                // confirm removes the applet through the host process. Cancel does nothing more.
                val alertDialog = ConfirmDialog(context)
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.setContent(context.getString(R.string.fat_confirm_clear_cache_and_exit))
                alertDialog.addConfirmButton(context.getString(R.string.fin_applet_confirm)) { _, _ ->
                    appHost.invokeAidlServerApi("removeUsedApplet") {
                        removeUsedApplet(appId)
                    }
                }
                alertDialog.addCancelButton(context.getString(R.string.fin_applet_cancel), null)
                alertDialog.show()
            }
            "internalRestart" ->
                MoreMenuHelper.restartApplet(activity)

            "internalSetting" ->
                goToSettingPage()
            "internalFeedback" ->
                MoreMenuHelper.goToFeedbackPage(appHost)

            "internalForward" ->
                MoreMenuHelper.invokeForwardMenuAction(appHost,
                        moreMenuListener.getUrl().orEmpty(), moreMenuListener.getWebViewId(),
                        moreMenuListener.getPagePath())

            "internalOpenDebug" ->
                MoreMenuHelper.setEnableAppletDebug(activity, true)

            "internalCloseDebug" ->
                MoreMenuHelper.setEnableAppletDebug(activity, false)

            "internalShare" ->
                MoreMenuHelper.showShareAppletDialog(activity, moreMenuListener.getUrl().orEmpty())

            else -> {
                // COMMON items are reported to the host process together with this applet's
                // details. The IPC callbacks ignore the outcome. Other item types go to the helper
                // with the current URL, web view id and page path.
                if (menuItem.type == MoreMenuType.COMMON) {
                    appHost.invokeAidlServerApi("onRegisteredMoreMenuItemClicked") {
                        try {
                            val jsonObject = JSONObject()
                            jsonObject.put("appTitle", finAppInfo.appTitle)
                            jsonObject.put("appAvatar", finAppInfo.appAvatar)
                            jsonObject.put("appId", appId)
                            jsonObject.put("appType", finAppInfo.appType)
                            jsonObject.put("userId", finAppConfig.userId)
                            jsonObject.put("cryptInfo", finAppInfo.cryptInfo)
                            // The login object is always sent. It stays empty when the applet has
                            // no login info.
                            val wechatLoginJson = JSONObject()
                            val wechatLoginInfo = finAppInfo.wechatLoginInfo
                            if (wechatLoginInfo != null) {
                                wechatLoginJson.put("phoneUrl", wechatLoginInfo.phoneUrl)
                                wechatLoginJson.put("profileUrl", wechatLoginInfo.profileUrl)
                                wechatLoginJson.put("wechatOriginId", wechatLoginInfo.wechatOriginId)
                            }
                            jsonObject.put("wechatLoginInfo", wechatLoginJson)
                            onRegisteredMoreMenuItemClicked(appId, moreMenuListener.getUrl(), menuItem.id,
                                    jsonObject.toString(), null, object : IpcCallback.Stub() {
                                override fun onSuccess(result: String?) {
                                }

                                override fun onFailure(code: Int, error: String?) {
                                }

                                override fun onCancel() {
                                }
                            })
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    MoreMenuHelper.miniProgramTypeMenuItemClick(
                            activity, menuItem.id, moreMenuListener.getUrl().orEmpty(), moreMenuListener.getWebViewId(),
                            moreMenuListener.getPagePath())
                }
            }
        }
    }

    /**
     * Gives the menu the current page's path, web view id and URL for share, forward, desktop and
     * registered-item actions.
     */
    interface MoreMenuListener {
        fun getPagePath(): String
        fun getWebViewId(): Int
        fun getUrl(): String?
    }

    /**
     * Looks in this view's own hierarchy only on the first request for an id and then serves the
     * cached view. A lookup that finds nothing is tried again on the next call, because the cached
     * value is null.
     */
    open fun getCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        return viewCache!![viewId]
            ?: findViewById<View>(viewId)
                .also {
                    viewCache!![viewId] = it
                }
    }

    companion object {
        private const val TAG = "AbsMoreMenu"

        @JvmStatic
        fun create(appHost: AppHost): AbsMoreMenu {
            // Style 0 or any unknown or null style gives DefaultMoreMenu, and style 1 gives
            // SimpleMoreMenu. Style 2 gives MenuV2MoreMenu only when the app config has
            // menuInfoV2, and DefaultMoreMenu otherwise.
            return when (appHost.finAppConfig.uiConfig?.getMoreMenuStyle()) {
                0 -> DefaultMoreMenu(appHost)
                1 -> SimpleMoreMenu(appHost)
                2 -> {
                    if (appHost.appConfig.menuInfoV2 == null) {
                        DefaultMoreMenu(appHost)
                    } else {
                        MenuV2MoreMenu(appHost)
                    }
                }
                else -> DefaultMoreMenu(appHost)
            }
        }
    }

}
