package com.syvonix.lib.applet.model

/** A mini-game's game.json: the orientation the game runs in ("portrait", the default, or "landscape"). */
class GameConfig {
    /**
     * Null when game.json does not set it, which counts as portrait.
     */
    var deviceOrientation: String? = null
}
