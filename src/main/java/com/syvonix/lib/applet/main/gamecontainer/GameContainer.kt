package com.syvonix.lib.applet.main.gamecontainer

import android.graphics.Bitmap
import android.view.ViewGroup
import com.syvonix.lib.applet.service.ScriptContainer
import org.json.JSONException
import java.io.File

/**
 * Runs a game's scripts inside a view; attach() prepares and loads the frame, start() then loads
 * the game itself.
 */
interface GameContainer : ScriptContainer {

    fun attach()

    fun start()

    fun getContainer(): ViewGroup

    /**
     * 执行JS文件中的脚本
     */
    fun executeJsFile(jsFile: File)

    /**
     * @param taskId 加载任务id
     * @param moduleName 当前任务依赖的进行下载的分包
     * @param state 分包加载状态
     */
    fun onSubPackageState(taskId: Int, moduleName: String, state: String)

    /**
     * @param taskId 加载任务id
     * @param moduleName 当前任务依赖的进行下载的分包
     * @param progress 下载进度
     * @param totalBytesWritten 当前已经下载总计数据
     * @param totalBytesExpectedToWrite 当前任务需要下载总计数据
     */
    @Throws(JSONException::class)
    fun onSubPackageProgress(
        taskId: Int,
        moduleName: String,
        progress: Int,
        totalBytesWritten: Int,
        totalBytesExpectedToWrite: Int
    )

    /**
     * onGet gets null when there is no avatar or it cannot be loaded.
     */
    fun loadAvatar(isCircle: Boolean, onGet: (Bitmap?) -> Unit)

    fun isAttached(): Boolean
}
