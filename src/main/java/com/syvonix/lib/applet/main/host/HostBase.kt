/*
 * Hosts an applet inside a FragmentActivity and links it to an AIDL service bound within the same
 * package. startApplet attaches a fragment-backed lifecycle registry, then binds. On connection,
 * the host registers a callback stub, replays the calls that were queued, and watches for binder
 * death so it can bind again. invokeAidlServerApi either runs a server call at once or queues it
 * for the next connection. The inner stub receives calls from the service and forwards most of
 * them through runInProcess to abstract methods that subclasses implement; onDestroy unregisters
 * the stub and unbinds.
 */
package com.syvonix.lib.applet.main.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import androidx.fragment.app.FragmentActivity
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.AidlServerApiCall
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IBitmapCallback
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.IFinAppProcess
import com.syvonix.lib.applet.ipc.IStringCallback
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleRegistryOwner
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch

/**
 * Base for applet hosts; singleTask and singleProcess are stored only to be read back through
 * isSingleTask and isSingleProcess.
 */
abstract class HostBase constructor(
    open val activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    private val singleTask: Boolean,
    private val singleProcess: Boolean,
    protected val extensionApiWhiteList: List<String>?,
    protected val error: Error?
) : LifecycleRegistryOwner, LifecycleObserver {

    companion object

    /**
     * Volatile so that a replacement assigned by a subclass is visible to every thread reading
     * appId.
     */
    @Volatile
    var finAppInfo: FinAppInfo = finAppInfo
        protected set

    /**
     * Lazy. The first access, made by startApplet, finds or adds the lifecycle fragment and
     * registers this host as its observer.
     */
    override val lifecycleRegistry by lazy { attachLifecycleFragment(this) }

    /**
     * Computed once, on first read; true only for subclasses of ComponentHost.
     */
    val isComponent by lazy { this is ComponentHost }

    /**
     * Assigned only in onServiceConnected. onDestroy checks isInitialized first, and invokeApi
     * runs only after a connection has set isServiceConnected.
     */
    private lateinit var appAidlServer: IFinAppAidlServer

    // Captures the FinAppInfo passed to the constructor, not later replacements.
    private val finAppCallback: IFinAppCallback by lazy { HostAidlStub(finAppInfo) }

    /**
     * Decides whether invokeAidlServerApi runs a call now or queues it. It is true from
     * onServiceConnected until onServiceDisconnected or onDestroy.
     */
    private var isServiceConnected = false

    /**
     * Holds the result of the latest bindService call, and onDestroy unbinds only when it is true.
     */
    private var isServiceBound = false

    /**
     * Set only by startApplet, so rebinds from the queue or from binder death do not move it. With
     * a bind at t=0, a call queued at t=500 ms causes no rebind, while every call queued after
     * t=1000 ms does.
     */
    private var bindTimeMillis = 0L

    /**
     * Changed only through setDestroyed. While true, invokeAidlServerApi drops calls without
     * queuing them.
     */
    private var isDestroyed = false

    // Calls made while the service is not connected, replayed once it connects.
    private val pendingAidlServerApis = ArrayList<AidlServerApiCall>()

    /**
     * Uses an explicit intent to FinAppAIDLService in this package, with an action built from the
     * package name: for package "a.b" the action is "a.b.action.APP_AIDL_SERVER". BIND_AUTO_CREATE
     * starts the service if it is not running.
     */
    private fun bindAidlService() {
        FLog.d("HostBase", "bindService")
        val pkg = activity.packageName
        val intent = Intent(
            activity, FinAppAIDLService::class.java
        ).setPackage(pkg).setAction("$pkg.action.APP_AIDL_SERVER")
        isServiceBound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Lazy, so one instance serves bindService, every rebind and unbindService; unbinding needs
     * the same connection object that was bound.
     */
    private val serviceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?, service: IBinder?
            ) {
                appAidlServer = IFinAppAidlServer.Stub.asInterface(service)
                service?.let {
                    try {
                        // On death, the recipient unlinks itself, lets the subclass react, and
                        // then binds again. isServiceConnected is not cleared here.
                        it.linkToDeath(object : IBinder.DeathRecipient {
                            override fun binderDied() {
                                it.unlinkToDeath(this, 0)
                                FLog.d("HostBase", "binderDied, Binder remote service once again")
                                onServiceDied()
                                bindAidlService()
                            }
                        }, 0)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                // The flag is set before onAidlServerConnected, so calls the subclass makes from
                // that hook run at once instead of being queued.
                isServiceConnected = true
                onAidlServerConnected()
                try {
                    appAidlServer.registerCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                FLog.d("HostBase", "onServiceConnected toBeInvokedAidlServerApi : $pendingAidlServerApis")
                // isServiceConnected is already true during replay, so each replayed call runs
                // directly and does not add to the list being iterated.
                pendingAidlServerApis.forEach {
                    // Listener registration calls are not replayed.
                    when (it.apiName) {
                        "registerListener", "unregisterListener" -> {
                        }
                        else -> invokeAidlServerApi(it.apiName, it.api)
                    }
                }
                // Queued listener calls are discarded here along with the calls that were
                // replayed.
                pendingAidlServerApis.clear()
            }

            /**
             * Only clears the flag. Later calls are queued and may trigger a rebind, subject to
             * the one-second check.
             */
            override fun onServiceDisconnected(name: ComponentName?) {
                isServiceConnected = false
                FLog.d("HostBase", "onServiceDisconnected")
            }
        }
    }

    protected abstract fun onServiceDied()

    protected abstract fun onAidlServerConnected()

    /**
     * Reading lifecycleRegistry forces its lazy setup, so the fragment is attached before the
     * service is bound.
     */
    open fun startApplet(): Unit {
        lifecycleRegistry
        bindAidlService()
        bindTimeMillis = System.currentTimeMillis()
    }

    abstract val appConfig: AppConfig

    abstract val finAppConfig: FinAppConfig

    /**
     * Reads the current finAppInfo, which can differ from the copy the callback stub captured.
     */
    val appId: String get() = finAppInfo.appId

    val isSingleTask get() = singleTask

    val isSingleProcess get() = singleProcess

    /**
     * Final and empty, so subclasses cannot hook creation through this observer method.
     */
    final override fun onCreate(): Unit {
    }

    /**
     * Unregisters only through a live binder, avoiding a call on a dead one. Queued calls and
     * isDestroyed are left unchanged.
     */
    override fun onDestroy(): Unit {
        if (::appAidlServer.isInitialized) {
            val binder = appAidlServer.asBinder()
            if (binder.isBinderAlive) {
                try {
                    appAidlServer.unregisterCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
        // The binding is released even when the service never connected or has disconnected.
        if (isServiceBound) {
            activity.unbindService(serviceConnection)
            isServiceBound = false
        }
        isServiceConnected = false
    }

    fun setDestroyed(value: Boolean) {
        this.isDestroyed = value
    }

    /**
     * Reuses the fragment found by tag, so hosts on one activity share its registry. Otherwise it
     * adds a new fragment with commitNowAllowingStateLoss, which attaches it before the registry
     * is returned.
     */
    private fun attachLifecycleFragment(observer: LifecycleObserver): LifecycleRegistry {
        val fm = activity.supportFragmentManager
        val frag = fm.findFragmentByTag("lifecycle_host_fragment_tag")
        if (frag is LifecycleFragment) {
            return frag.lifecycleRegistry.apply {
                addObserver(observer)
            }
        } else {
            return LifecycleFragment().also {
                it.lifecycleRegistry.apply {
                    addObserver(observer)
                }
            }.also {
                fm.beginTransaction()
                    .add(
                        it,
                        "lifecycle_host_fragment_tag"
                    ).commitNowAllowingStateLoss()
            }.lifecycleRegistry
        }
    }

    /**
     * api runs as an extension on the server interface, and its return value is discarded.
     * Exceptions thrown by it are logged and not rethrown.
     */
    fun invokeAidlServerApi(apiName: String, api: IFinAppAidlServer.() -> Any?) {
        if (isDestroyed)
            return
        if (!isServiceConnected) {
            FLog.d("HostBase", "invokeAidlServerApi $apiName isServiceConnected:$isServiceConnected")
        }
        val queueApi = {
            pendingAidlServerApis.add(AidlServerApiCall(apiName, api))
            // Rebind unless a bind was started within the last second.
            if (System.currentTimeMillis() - bindTimeMillis > 1000) {
                bindAidlService()
            }
        }
        val invokeApi = {
            FLog.d("HostBase", "invokeAidlServerApi $apiName invoked")
            try {
                // If the binder is dead, the call is logged and dropped, not queued.
                if (appAidlServer.asBinder().isBinderAlive) {
                    appAidlServer.api()
                } else {
                    FLog.w("HostBase", "invokeAidlServerApi:$apiName, Binder is dead")
                }
            } catch (e: Exception) {
                FLog.e("HostBase", "invokeAidlServerApi:$apiName", e)
            }
            Unit
        }
        if (isServiceConnected) {
            invokeApi()
        } else {
            queueApi()
        }
    }

    protected abstract fun onProcessChanged(process: IFinAppProcess)

    protected abstract fun runInProcess(process: IFinAppProcess, api: () -> Unit)

    abstract fun evaluateScript(appId: String, script: String, viewId: Int, valueCallback: ValueCallback<String>?)

    abstract fun sendToServiceJSBridge(
        event: String, params: String, viewId: Int? = null, valueCallback: ValueCallback<String>? = null
    )

    protected abstract fun notifyServiceEvent(event: String, params: String)

    protected abstract fun callServiceApi(apiName: String, params: String)

    protected abstract fun invokeCallback(apiName: String, callback: FinSimpleCallback<String>)

    abstract fun moveTaskToFront()

    abstract fun closeApplet(topOnly: Boolean = false)

    abstract fun setResultCallback(valueCallback: ValueCallback<String>)

    abstract fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit)

    abstract fun getFinContext(): FinContext

    /**
     * Receives calls from the service. Methods that take an IFinAppProcess go through
     * runInProcess; the others run directly on the thread that delivered the call.
     */
    private inner class HostAidlStub(
        private val finAppInfo: FinAppInfo
    ) : IFinAppCallback.Stub() {

        private fun runOnProcess(finAppProcess: IFinAppProcess, api: () -> Unit) {
            this@HostBase.runInProcess(finAppProcess, api)
        }

        /**
         * Reports this host's process id to the service.
         */
        override fun getPid() = Process.myPid()

        override fun getAppId(): String = finAppInfo.appId

        override fun notifyServiceEvent(
            finAppProcess: IFinAppProcess,
            eventId: String,
            data: String
        ) {
            runOnProcess(finAppProcess) { this@HostBase.notifyServiceEvent(eventId, data) }
        }

        override fun invokeApi(
            finAppProcess: IFinAppProcess,
            apiName: String,
            params: String?,
            callback: IStringCallback?
        ) {
            // A null params value is passed on as an empty string.
            runOnProcess(finAppProcess) { this@HostBase.callServiceApi(apiName, params.orEmpty()) }
        }

        override fun evaluateJavascript(finAppProcess: IFinAppProcess, script: String, callback: IStringCallback) {
            runOnProcess(finAppProcess) {
                // Always targets viewId 0 and the appId captured by this stub.
                this@HostBase.evaluateScript(finAppInfo.appId, script, 0, ValueCallback { callback.onSuccess(it) })
            }
        }

        override fun evaluateScript(
            finAppProcess: IFinAppProcess,
            appId: String?,
            script: String?,
            viewId: Int,
            callback: IStringCallback
        ) {
            runOnProcess(finAppProcess) {
                // Null appId or script values are passed on as empty strings.
                this@HostBase.evaluateScript(appId.orEmpty(), script.orEmpty(), viewId, ValueCallback { callback.onSuccess(it) })
            }
        }

        override fun capturePicture(
            finAppProcess: IFinAppProcess,
            snapShotWholePage: Boolean,
            callback: IBitmapCallback
        ) {
            runOnProcess(finAppProcess) {
                this@HostBase.capturePicture(snapShotWholePage) { bitmap -> callback.onResult(bitmap) }
            }
        }

        override fun moveTaskToFront() {
            this@HostBase.moveTaskToFront()
        }

        override fun sendResult(
            finAppProcess: IFinAppProcess,
            appId: String,
            result: String
        ) {
            // Forwards the result as a service event whose event name is the given appId.
            runOnProcess(finAppProcess) { this@HostBase.notifyServiceEvent(appId, result) }
        }

        override fun sendToServiceJSBridge(
            finAppProcess: IFinAppProcess,
            event: String?,
            params: String?,
            viewId: Int,
            callback: IStringCallback
        ) {
            runOnProcess(finAppProcess) {
                this@HostBase.sendToServiceJSBridge(event.orEmpty(), params.orEmpty(), viewId, ValueCallback { callback.onSuccess(it) })
            }
        }

        /**
         * Serializes the captured finAppInfo, not the host's current value.
         */
        override fun getFinAppInfoJson() = Gson().toJson(finAppInfo)

        override fun tracePerformance(event: String, params: String) {
            // params is parsed as Performance JSON. "start" and "end" open and close a traced
            // event, and any other event name adds the entry as it is.
            val performance = gson.fromJson(params, Performance::class.java)
            val performanceManager = this@HostBase.getFinContext().performanceManager
            when (event) {
                "start" -> {
                    performanceManager.traceEventStart(performance)
                }
                "end" -> {
                    performanceManager.traceEventEnd(performance)
                }
                else -> {
                    performanceManager.addPerformance(performance)
                }
            }
        }

        override fun registerResultCallback(finAppProcess: IFinAppProcess, callback: IStringCallback) {
            runOnProcess(finAppProcess) {
                this@HostBase.setResultCallback(ValueCallback { callback.onSuccess(it) })
            }
        }

        /**
         * Answers synchronously with the performance list serialized as JSON.
         */
        override fun getPerformanceList(callback: IStringCallback) {
            callback.onSuccess(
                gson.toJson(this@HostBase.
                    getFinContext().performanceManager.getPerformanceList()
                )
            )
        }

        /**
         * Overwrites all four fields, including with null.
         */
        override fun updateUserInfo(
            userId: String?,
            channel: String?,
            phone: String?,
            memberUserId: String?
        ) {
            this@HostBase.finAppConfig.userId = userId
            this@HostBase.finAppConfig.channel = channel
            this@HostBase.finAppConfig.phone = phone
            this@HostBase.finAppConfig.memberUserId = memberUserId
            // Stores the updated config as JSON in the activity intent, so later reads of the
            // "finAppConfig" extra see the new values.
            this@HostBase.activity.intent.putExtra("finAppConfig", gson.toJson(this@HostBase.finAppConfig))
        }

        override fun closeApplet(finAppProcess: IFinAppProcess) {
            runOnProcess(finAppProcess) { this@HostBase.closeApplet() }
        }

        /**
         * Called directly, not through runInProcess.
         */
        override fun notifyProcessChanged(finAppProcess: IFinAppProcess) {
            this@HostBase.onProcessChanged(finAppProcess)
        }

        override fun notifyAidlServerConnected() {
            this@HostBase.onAidlServerConnected()
        }

        // Blocks until the main looper has run the posted task; returns true if waiting fails.
        override fun checkMainThread(params: String?): Boolean {
            // A one-element array lets the posted lambda set a value that the waiting thread reads
            // after await returns.
            val result = arrayOf(false)
            val countDownLatch = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                try {
                    result[0] = true
                } finally {
                    countDownLatch.countDown()
                }
            }
            return try {
                countDownLatch.await()
                result[0]
            } catch (ignored: Throwable) {
                true
            }
        }
    }
}
