package com.syvonix.lib.applet.service.localinterface

import android.content.Context
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import java.io.File

/**
 * The host app's source of local-interface applets and their framework, named in
 * FinAppConfig.localInterfaceAppletHandlerClass.
 */
interface LocalInterfaceAppletHandler {
    /**
     * The callback gets the framework that downloadFramework is then asked to write.
     */
    fun getFrameworkInfo(context: Context, request: LocalInterfaceFinAppletRequest, callback: FinSimpleCallback<FetchFrameworkInfo>)

    /** Writes the framework archive to file; the result is the archive's password, if it has one. */
    fun downloadFramework(
        context: Context, request: LocalInterfaceFinAppletRequest, info: FetchFrameworkInfo, file: File,
        callback: FinSimpleCallback<String>
    )

    /** Answers the applet's call to the named local interface; the result is JSON. */
    fun callInterface(context: Context, request: LocalInterfaceFinAppletRequest, name: String, callback: FinSimpleCallback<String>)
}

/**
 * Each call makes a new instance, so a caller that needs the handler's state must keep the one it
 * got.
 */
object LocalInterfaceHandlerLoader {
    /** A new instance of the named handler class; null when there is none. */
    @JvmStatic
    fun getHandler(className: String?): LocalInterfaceAppletHandler? {
        // A null or blank name returns null without loading any class.
        if (className.isNullOrBlank()) return null
        return try {
            // The hard cast throws ClassCastException for a class of the wrong type. That is not a
            // reflective exception, so it is caught on its own below.
            Class.forName(className).getDeclaredConstructor().newInstance() as LocalInterfaceAppletHandler
        } catch (e: ReflectiveOperationException) {
            FLog.e("LocalInterfaceHandlerLoader", "getHandler $className", e)
            null
        } catch (e: ClassCastException) {
            FLog.e("LocalInterfaceHandlerLoader", "getHandler $className", e)
            null
        }
    }
}
