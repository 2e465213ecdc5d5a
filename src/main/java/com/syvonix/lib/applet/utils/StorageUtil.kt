package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Where a store keeps its framework and applets on the device:
 * `files/finapplet/<store>/framework/` (the info, the archives, each unpacked version and stream
 * package) and `files/finapplet/<store>/applets/<appId>/<appletType>/<version>_<md5>/`.
 */
object StorageUtil {
    const val STREAMPACKAGE_FILE_SUFFIX = ".ftpkg"

    fun getStoreDir(context: Context, storeName: String): File = File(context.filesDir, "finapplet/$storeName")

    private fun frameworkDir(context: Context, storeName: String) = File(getStoreDir(context, storeName), "framework")

    /** The unpacked framework of one version. */
    fun getFrameworkDir(context: Context, storeName: String, version: String): File =
        File(frameworkDir(context, storeName), version)

    /**
     * Either form counts as installed: a non-empty unpacked directory, or a non-empty stream
     * package; list() is null for a missing directory.
     */
    fun isFrameworkExists(context: Context, storeName: String, version: String): Boolean =
        getFrameworkDir(context, storeName, version).list().orEmpty().isNotEmpty() ||
                getStreamFrameworkFile(context, storeName, version).length() > 0

    fun getFrameworkInfoFile(context: Context, storeName: String): File? =
        File(frameworkDir(context, storeName), "info.json")

    /**
     * Asking for the directory also creates it.
     */
    fun getFrameworkArchiveDir(context: Context, storeName: String): File =
        File(frameworkDir(context, storeName), "archives").apply { mkdirs() }

    /**
     * Example: version 1.2.3, sequence 4 gives archives/1.2.3_4.zip.
     */
    fun getFrameworkArchiveFile(context: Context, storeName: String, version: String, sequence: Int): File =
        File(getFrameworkArchiveDir(context, storeName), "${version}_$sequence.zip")

    fun getFrameworkArchivePath(context: Context, storeName: String, version: String, sequence: Int): String =
        getFrameworkArchiveFile(context, storeName, version, sequence).absolutePath

    /**
     * The framework directory is made here so the package can be written to this file straight
     * away.
     */
    fun getStreamFrameworkFile(context: Context, storeName: String, version: String): File =
        File(frameworkDir(context, storeName).apply { mkdirs() }, version + STREAMPACKAGE_FILE_SUFFIX)

    fun getStreamFrameworkPath(context: Context, storeName: String, version: String): String =
        getStreamFrameworkFile(context, storeName, version).absolutePath

    /**
     * Example: version 1.2.3 downloads to framework/1.2.3.ftpkg.downloading.
     */
    fun getStreamFrameworkDownloadingFile(context: Context, storeName: String, version: String): File =
        File(getStreamFrameworkPath(context, storeName, version) + ".downloading")

    /** Where an applet installed at path (its package, or its folder of packages) is unpacked. */
    fun getAppletSourceDir(path: String): File = File(File(path).parentFile, "source")

    /** Where a package is unpacked in its applet's source: the main package (root ".") at the top. */
    fun getPackageDir(sourceDir: File, pkg: Package): File = if (pkg.root == ".") sourceDir else File(sourceDir, pkg.root ?: pkg.name)

    /**
     * Null parts are written as the text "null", e.g. applets/<appId>/null/null_null.
     */
    fun getAppletDirPath(
        context: Context, storeName: String, appId: String, appletType: String?, version: String?, fileMd5: String?
    ): String = File(getStoreDir(context, storeName), "applets/$appId/$appletType/${version}_$fileMd5").absolutePath
}
