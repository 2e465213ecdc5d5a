package com.syvonix.lib.applet.page.view

import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.newHandler

/**
 * The applet screen's capsule: its more and close buttons. Clicks go to the host app's
 * [CapsuleHandler] when it configured one; with none, close closes the applet and more toggles its menu.
 */
class CapsuleView(private val activity: FinAppHomeActivity) : LinearLayout(activity) {

    /**
     * Created once per view from the configured class. It is null when none is configured, and
     * then both buttons use their defaults.
     */
    private val capsuleHandler: CapsuleHandler? = newHandler(activity.getAppHost().finAppConfig.capsuleHandlerClass)

    /** What the applet is using now (location, microphone), which the more menu shows. */
    var currentUsing: UsingType? = null

    val moreButton = button(R.string.fin_applet_more) {
        val handler = CapsuleHandler.MoreButtonClickHandler(activity.getAppHost())
        // The default toggle runs when no handler is configured.
        capsuleHandler?.onMoreButtonClick(activity, activity.getAppHost().appId, handler) ?: handler.changeDefaultMoreMenuVisibility()
    }

    val closeButton = button(R.string.fin_applet_close) {
        val handler = CapsuleHandler.CloseButtonClickHandler(activity.getAppHost())
        capsuleHandler?.onCloseButtonClick(activity, activity.getAppHost().appId, handler) ?: handler.closeApplet()
    }

    /**
     * Runs after the property initializers, so closeButton already exists here. Both buttons were
     * already added, more first, in declaration order.
     */
    init {
        id = R.id.capsuleView
        // GONE takes the button out of the layout, so the capsule shrinks to the more button
        // alone.
        if (activity.getAppInfo().isHideMiniProgramCloseButton) closeButton.visibility = GONE
        // Alpha 200 of 255 gives white at about 78% opacity.
        setBackgroundColor(Color.argb(200, 255, 255, 255))
    }

    private fun button(text: Int, onClick: () -> Unit) = Button(activity).also {
        it.setText(text)
        it.setTextColor(Color.BLACK)
        it.setOnClickListener { onClick() }
        addView(it)
    }
}
