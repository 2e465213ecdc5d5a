package com.syvonix.lib.applet.config

import android.content.Context
import com.google.gson.JsonObject
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.util.zip.ZipFile

/**
 * An installed applet as it runs: its unpacked source (with its app.json) and the framework it runs on.
 */
class AppConfig(
    val appId: String,
    private val storeName: String,
    val frameworkVersion: String,
    private val sourceDir: File
) {
    /** The applet's app.json; empty for a mini-game, which needs none. */
    private val appJson: JsonObject by lazy {
        // Read once, on first use, so later edits to app.json are not seen. A missing file gives
        // an empty object; malformed JSON throws from gson.
        File(sourceDir, "app.json").takeIf { it.isFile }?.let { gson.fromJson(it.readText(), JsonObject::class.java) } ?: JsonObject()
    }

    /** The more menu that the applet's config lists (menu v2); null when it lists none. */
    val menuInfoV2: MenuInfo?
        get() = appJson.get("menuInfoV2")?.let { gson.fromJson(it, MenuInfo::class.java) }

    /** The page the applet opens on: app.json's entryPagePath, or its first page; empty when it lists none (a mini-game). */
    val rootPath: String
        get() = (appJson.get("entryPagePath") ?: appJson.getAsJsonArray("pages")?.get(0))?.let { it.asString + ".html" }.orEmpty()

    interface OnInitializeCallback {
        fun onInitialized(appConfig: AppConfig)
    }

    /** The config is whole once made, so callback is told at once. */
    fun addOnInitializeCallback(callback: OnInitializeCallback) = callback.onInitialized(this)

    /**
     * The folder depends only on store and framework version, so applets of one store on the same
     * version share it.
     */
    fun getFrameworkDir(context: Context): File = StorageUtil.getFrameworkDir(context, storeName, frameworkVersion)

    fun getMiniAppSourcePath(context: Context): String = sourceDir.absolutePath

    /** The file of the applet's package at path (as the applet names it, from its root); finfile://<name> is one of its temporary files. */
    fun getLocalFileAbsolutePath(context: Context, path: String): String =
        if (path.startsWith(FINFILE)) File(getMiniAppTempPath(context), path.removePrefix(FINFILE)).absolutePath
        else File(sourceDir, path.removePrefix("/")).absolutePath

    /** A file of the framework, from its unpacked folder or from its stream package; null if it has none. */
    fun readFrameworkFile(context: Context, path: String): String? {
        // The unpacked folder is tried first; the stream package is read only when no such file
        // exists.
        val file = File(getFrameworkDir(context), path)
        if (file.isFile) return file.readText()
        val streamPackage = StorageUtil.getStreamFrameworkFile(context, storeName, frameworkVersion)
        if (!streamPackage.isFile) return null
        // path must equal the zip entry name, with no leading slash. The text is read as UTF-8,
        // and the zip is opened and closed on each call.
        return ZipFile(streamPackage).use { zip -> zip.getEntry(path)?.let { zip.getInputStream(it).reader().readText() } }
    }

    /** A mini-game: its source runs from game.js, in a game container in place of pages. */
    val isGame: Boolean
        get() = File(sourceDir, GAME_JS).isFile

    fun getGameJsFile(context: Context): File = File(sourceDir, GAME_JS)

    fun getGameJsonFile(context: Context): File = File(sourceDir, "game.json")

    fun getFrameworkGameFrameHtml(context: Context): File = File(getFrameworkDir(context), "script/game-frame.html")

    /** The framework's stream package (empty or absent when the framework is unpacked). */
    fun getStreamLoadFrameworkFile(context: Context): File = StorageUtil.getStreamFrameworkFile(context, storeName, frameworkVersion)

    /** The applet's file at path, which may not be in its source yet. */
    fun getMiniAppSourcePendingFile(context: Context, path: String): File = File(sourceDir, path)

    /** The applet's temporary files (finfile://<name>). */
    fun getMiniAppTempPath(context: Context): File = File(context.cacheDir, "finapplet/$storeName/$appId")

    /** The applet's user data (finfile://usr/...). */
    fun getUserDataPath(context: Context): File = File(StorageUtil.getStoreDir(context, storeName), "usr/$appId")

    private companion object {
        const val FINFILE = "finfile://"
        const val GAME_JS = "game.js"
    }
}
