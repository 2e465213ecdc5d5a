package com.syvonix.lib.applet.main

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.log.FLog

/** An applet screen as its mini-game sees it: the game's config applied to the screen, and the game's start. */
class FinAppletContainer(private val activity: FinAppHomeActivity) {

    /** The game's service is ready: the game's start is complete. */
    fun onGameServiceReady() {
        // Set on the screen's shared page state, which is kept per screen, not per container.
        PageProcess.get(activity).isGamePendingStartInitCompleted = true
    }

    /** Turns the screen to game.json's orientation; true when it turns, so the game waits for the new layout. */
    fun applyGameConfig(gameConfig: GameConfig): Boolean {
        val landscape = gameConfig.deviceOrientation == "landscape"
        // Compares with the current orientation: landscape wanted on a portrait screen gives true;
        // portrait on portrait gives false.
        val turns = landscape != (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Any value but "landscape" gives portrait; landscape follows the sensor between its two
        // sides.
        activity.requestedOrientation =
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        return turns
    }

    fun onGameJsInjected() {
        FLog.d("FinAppletContainer", "game.js of ${activity.getAppInfo().appId} injected")
    }
}
