/*
 * Keeps media playback running as an Android service, which can be moved to the foreground with a
 * silent notification. Callers launch it through the companion's start, which sends the embed flag
 * in the intent. On newer API levels, start first checks the manifest-declared foreground
 * permissions and may ask for notification permission. onStartCommand and onBind read the flag,
 * and startNormalForeground enters foreground mode only when the flag is set.
 * isNormalForegroundStarted blocks repeat calls until destroyNormalForeground, run from onDestroy,
 * resets it.
 */
package com.syvonix.lib.applet.media.video.server

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.isPermissionDeclared
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions

class PlayerService : Service() {

    /**
     * Set once startForeground has been requested; it blocks a second promotion and tells
     * destroyNormalForeground whether stopForeground must run.
     */
    private var isNormalForegroundStarted = false
    private var isEmbedVideoPlayerWording = false
    /**
     * Only onBind sets this, so until a bind supplies the extra, logD stays silent, including for
     * onStartCommand calls that arrive before binding.
     */
    private var isLogEnable = false

    private var normalNotification: Notification? = null

    /**
     * Builds the silent notification. On O and later, silence comes from the channel; before O, it
     * comes from the builder's sound and default priority.
     */
    private fun createNotification(): Notification {
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            // The sound has to be cleared before createNotificationChannel, because the system
            // does not apply sound changes to a channel that already exists.
            notificationChannel.setSound(null, null)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(notificationChannel)

            builder = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else {
            builder = Notification.Builder(this)
            builder.setPriority(Notification.PRIORITY_DEFAULT)
            builder.setSound(null)
        }
        val contentText: String = getString(R.string.fin_applet_media_notification_text)

        builder.setSmallIcon(R.drawable.fin_applet_notification_logo)
        builder.setContentText(contentText)
        builder.setShowWhen(true)
        return builder.build()
    }


    /**
     * Both flags are overwritten from the bind intent with false defaults, so a bind without
     * extras turns embed mode off. A foreground state that has already started is not undone here.
     */
    override fun onBind(intent: Intent): IBinder {
        intent.apply {
            isEmbedVideoPlayerWording = getBooleanExtra("isEmbedVideoPlayerWording", false)
            isLogEnable = getBooleanExtra("isLogEnable", false)
            logD("onBind isEmbedVideoPlayerWording：$isEmbedVideoPlayerWording")
        }
        return PlayerBinder(this)
    }

    override fun onDestroy() {
        logD("onDestroy")
        destroyNormalForeground()
        super.onDestroy()
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The flag comes with the start intent of start(), so the service started in the foreground
        // calls startForeground.
        intent?.let { isEmbedVideoPlayerWording = it.getBooleanExtra("isEmbedVideoPlayerWording", isEmbedVideoPlayerWording) }
        logD("onStartCommand")
        startNormalForeground()
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent; the null check above then leaves the flag at its current value.
        return START_STICKY
    }

    private fun logD(info: String) {
        if (isLogEnable) {
            Log.d(TAG, info)
        }
    }

    fun startNormalForeground() {
        // Foreground mode is entered only when the start or the bind intent asked for it.
        if (!isEmbedVideoPlayerWording) {
            return
        }
        ///屏蔽重复调用startNormalForeground
        if (isNormalForegroundStarted) {
            return
        }
        isNormalForegroundStarted = true
        logD("startNormalForeground")
        normalNotification = createNotification()
        // From Q onward, startForeground is given the media-playback service type; older levels
        // use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                    NOTIFICATION_ID,
                    normalNotification!!,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(
                    NOTIFICATION_ID,
                    normalNotification
            )
        }
    }

    /**
     * Can be called even when foreground mode never started. stopForeground(true) runs only after
     * a start and also removes the notification, and the reset fields let a later
     * startNormalForeground post again.
     */
    fun destroyNormalForeground() {
        // Unlike logD, this line logs whether or not isLogEnable is set.
        Log.d(TAG, "destroyNormalForeground()")

        if (isNormalForegroundStarted) {
            stopForeground(true)
        }
        isNormalForegroundStarted = false
        normalNotification = null
    }

    companion object {
        private const val TAG = "PlayerService"

        /**
         * The same ID is used every time, so repeated promotions reuse one notification slot.
         */
        private const val NOTIFICATION_ID = 10001

        private const val NOTIFICATION_CHANNEL_ID = "media"
        private const val NOTIFICATION_CHANNEL_NAME = "media"
        fun start(activity: Activity, isEmbedVideoPlayer: Boolean) {
            val targetSdkVersion = activity.applicationInfo.targetSdkVersion
            fun startService() {
                // The intent always targets PlayerService, through getForegroundService, and
                // carries the caller's embed flag under the key that onStartCommand reads.
                val intent = Intent(activity, this.getForegroundService())
                intent.putExtra(
                        "isEmbedVideoPlayerWording",
                        isEmbedVideoPlayer
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On P and above, a target of P or higher without a declared
                    // FOREGROUND_SERVICE stops the start after logging an error. For example, a
                    // device and target both at API 34 also need FOREGROUND_SERVICE_MEDIA_PLAYBACK
                    // declared.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ///检测是否配置了android.permission.FOREGROUND_SERVICE
                        if (targetSdkVersion >= Build.VERSION_CODES.P) {
                            if (!activity.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE)) {
                                FLog.e(TAG, "PlayerService need uses-permission:android.permission.FOREGROUND_SERVICE")
                                return
                            }
                        }
                        //Android 14 检测是否配置了android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK权限,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            if (targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                if (!activity.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)) {
                                    FLog.e(TAG, "PlayerService need uses-permission:android.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK")
                                    return
                                }
                            }
                        }
                        // Any failure to start is caught and only printed, so the caller never
                        // sees an exception.
                        try {
                            activity.startForegroundService(intent)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            activity.startForegroundService(intent)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // Before O, a plain startService is enough; the foreground promotion still
                    // happens in onStartCommand.
                    try {
                        activity.startService(intent)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            // POST_NOTIFICATIONS is requested only when both the target and the device are at 13
            // or above. Every outcome (granted, denied or disallowed by the applet) still starts
            // the service, so the answer only decides whether the notification can be shown.
            if (targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.askForPermissions(Manifest.permission.POST_NOTIFICATIONS)
                        .onGranted {
                            startService()
                        }
                        .onDenied {
                            FLog.d(TAG, "user not granted permission POST_NOTIFICATIONS")
                            startService()
                        }
                        .onDisallowByApplet {
                            FLog.d(TAG, "applet not granted permission POST_NOTIFICATIONS")
                            startService()
                        }
                        .go()
            } else {
                startService()
            }
        }

        internal fun getForegroundService(): Class<*> {
            return PlayerService::class.java
        }
    }
}
