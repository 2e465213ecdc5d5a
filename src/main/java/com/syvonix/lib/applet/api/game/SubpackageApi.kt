/*
 * Implements createLoadSubPackageTask, which answers the caller with a task id at once and then
 * downloads the named subpackage through the host's package manager. Download outcomes are not
 * sent as a second success. Instead they reach the activity's FontLoader as subpackage state and
 * progress notices, and only an error also reaches the original callback through onFail.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.handler.ApiHandler
import com.syvonix.lib.applet.interfaces.handler.ApiHandlerAdapter
import com.syvonix.lib.applet.internal.pkg.task.PackageDownloadTask
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FontLoader
import com.syvonix.lib.applet.modules.ext.cast
import com.syvonix.lib.applet.modules.ext.isOneOf
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject
import java.io.File

class SubpackageApi(activity: FinAppHomeActivity) : GameApi(activity) {

    private val handlers: Map<String, ApiHandler> = mapOf(
            "createLoadSubPackageTask" to object : ApiHandlerAdapter {
                override fun handle(event: String, param: JSONObject, callback: ICallback) {
                    // getString throws when moduleName is absent, so the empty check here catches
                    // only an empty value.
                    val moduleName = param.getString("moduleName")
                    if (moduleName.isNullOrEmpty()) {
                        callback.onFail(apiFail(event, "moduleName is empty"))
                    } else {
                        // The task id is moduleName.hashCode(), so the same module name always
                        // gives the same id; this reply goes out before loading starts.
                        callback.onSuccess(apiOk(event).put("loadTaskId", moduleName.hashCode()))
                        loadSubpackage(moduleName, event, callback)
                    }
                }
            }
    )

    private fun loadSubpackage(moduleName: String, event: String, callback: ICallback) {
        // Holds the last percentage sent to FontLoader and is shared by every onProgress call of
        // this download, so a repeated value is dropped.
        var progress = 0
        // The status and taskId of this local task are filled in from the task that loadSubpackage
        // returns, and onProgress reads its status.
        val task = PackageDownloadTask(0, 0)
        val downloadTask = activity.cast<FinAppHomeActivity>().getAppHost().appContext().packageManager.loadSubpackage(moduleName, object : FinCallback<File> {
            override fun onSuccess(data: File?) {
                FLog.d(TAG, "loadSubpackage($moduleName) onSuccess")
                val loader = FontLoader.of(activity.cast<FinAppHomeActivity>())
                // The downloaded file is registered with FontLoader before the success state is
                // announced.
                loader.addSubpackage(data!!, moduleName)
                loader.notifySubpackageState(moduleName, "success")
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                FLog.d(TAG, "loadSubpackage($moduleName) onError($errorCode, $errorMsg)")
                FontLoader.of(activity.cast<FinAppHomeActivity>())
                        .notifySubpackageState(moduleName, "fail")
                callback.onFail(apiFail(event, errorMsg ?: ""))
            }

            override fun onProgress(status: Int, info: String?) {
                // Progress with status 0x67 or 0x68 is not forwarded, and neither is any progress
                // while task.status is not STATUS_RUNNING.
                val isPause = status.isOneOf(0x67, 0x68)
                if (task.status == PackageDownloadTask.STATUS_RUNNING && !isPause) {
                    val progressInfo = try {
                        JSONObject(info)
                    } catch (e: Throwable) {
                        // Info that is not valid JSON is logged, and that progress update is
                        // skipped.
                        e.printStackTrace()
                        return
                    }

                    val total = progressInfo.getInt("totalLen")
                    val loaded = progressInfo.getInt("writtenLen")
                    // The percentage is an integer: writtenLen 512 of totalLen 2048 gives 25, and
                    // 513 of 2048 also gives 25, so that second update returns early.
                    val progressPercent = loaded * 100 / total
                    if (progress == progressPercent) {
                        return
                    }
                    progress = progressPercent
                    FontLoader.of(activity.cast<FinAppHomeActivity>())
                            .notifySubpackageProgress(moduleName, progressPercent, loaded, total)
                }
            }
        })
        task.status = downloadTask.status
        task.taskId = downloadTask.taskId
    }

    override fun getHandlers(): Map<String, ApiHandler> {
        return handlers
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "createLoadSubPackageTask"
        )
    }

    companion object {
        private const val TAG = "GameModule"
    }
}
