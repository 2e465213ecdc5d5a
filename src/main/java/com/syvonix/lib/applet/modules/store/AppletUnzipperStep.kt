package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtil
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * An install of an applet package into unzipDir, for a store; callback gets "" once it is installed.
 */
class AppletUnzipper(
    val store: FinStoreImpl,
    val context: Context,
    val appId: String,
    val unzipDir: String,
    val callback: FinCallback<String>
) {
    /**
     * Read from the store's config on each access, not kept.
     */
    val storeName: String get() = store.finStoreConfig.storeName
    val apiServer: String get() = store.finStoreConfig.apiServer
    val appletId: String get() = appId
}

/**
 * Unpacks one applet: its single package, or each of its packages into its own folder.
 */
class AppletUnzipperStep(val unzipper: AppletUnzipper, val applet: FinApplet) {

    /** path is the package zip, or for an applet with packages the folder of their zips. */
    fun unzip(path: String) {
        val reporter = AppletInstallReporter(this)
        // Without packages, path is a single zip unpacked straight into unzipDir.
        if (applet.packages.isEmpty()) {
            ZipUtil.unzip(path, unzipper.unzipDir, callback = UnzipCallback(this, path, reporter))
            return
        }
        // Starts at the number of packages; every package's callback shares this one counter.
        val count = Ref.IntRef()
        count.element = applet.packages.size
        val countdown = SubpackageCountdown(this, count, reporter)
        applet.packages.forEach {
            // Each package gets its own folder under unzipDir and is read from <path>/<name>.zip.
            val dir = StorageUtil.getPackageDir(File(unzipper.unzipDir), it)
            ZipUtil.unzip(FileUtil.joinPath(path, "${it.name}.zip"), dir.absolutePath,
                callback = SubpackageFileCallback(it, this, false, countdown, dir))
        }
    }
}
