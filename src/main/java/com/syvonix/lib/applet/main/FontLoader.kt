package com.syvonix.lib.applet.main

import android.graphics.Typeface
import com.syvonix.lib.applet.main.gamecontainer.GameContainer
import com.syvonix.lib.applet.utils.HandlerUtils
import java.io.File
import java.util.WeakHashMap

/**
 * A mini-game screen's fonts, loaded from the game's files and known by a key, and what the game
 * hears of its subpackages: each one's news reaches the game container, on the main thread, with
 * the task id the game was given for it (the hash of its module name).
 */
class FontLoader private constructor(private val activity: FinAppHomeActivity) {
    private val typefaces = HashMap<String, Typeface>()

    /** Loads the font file; its key (the file's name without extension) names it from then on. Null when it is no font. */
    fun loadFont(file: File): String? {
        val typeface = try {
            Typeface.createFromFile(file)
        } catch (e: RuntimeException) {
            return null
        }
        // Newer Android gives the default typeface, not an error, for a file that is no font.
        if (typeface === Typeface.DEFAULT) return null
        // Two files with the same name, like a.ttf and a.otf, share key "a"; the later load wins.
        val key = file.nameWithoutExtension
        // Locked because fonts may be loaded and read from different threads.
        synchronized(typefaces) { typefaces[key] = typeface }
        return key
    }

    fun getTypeface(key: String): Typeface? = synchronized(typefaces) { typefaces[key] }

    /** The subpackage moduleName is in dir: its game.js runs in the game. */
    fun addSubpackage(dir: File, moduleName: String) = post { it.executeJsFile(File(dir, "game.js")) }

    fun notifySubpackageState(moduleName: String, state: String) =
        post { it.onSubPackageState(moduleName.hashCode(), moduleName, state) }

    fun notifySubpackageProgress(moduleName: String, progress: Int, totalBytesWritten: Int, totalBytesExpectedToWrite: Int) =
        post { it.onSubPackageProgress(moduleName.hashCode(), moduleName, progress, totalBytesWritten, totalBytesExpectedToWrite) }

    private fun post(block: (GameContainer) -> Unit) {
        // The container is looked up when the post runs; if there is none by then, the news is
        // dropped.
        HandlerUtils.mainHandler().post { activity.getAppHost().gameContainer?.let(block) }
    }

    companion object {
        private val loaders = WeakHashMap<FinAppHomeActivity, FontLoader>()

        /**
         * One loader per screen, made on first ask; the lock makes two threads asking at once get
         * the same one.
         */
        @JvmStatic
        fun of(activity: FinAppHomeActivity): FontLoader = synchronized(loaders) { loaders.getOrPut(activity) { FontLoader(activity) } }
    }
}
