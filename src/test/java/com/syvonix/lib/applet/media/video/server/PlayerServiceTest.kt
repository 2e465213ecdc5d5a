/*
 * A Robolectric test showing that PlayerService, once started from an activity, posts notification
 * 10001 on the "media" channel and runs in the foreground with it. Its binder's
 * destroyNormalForeground removes that notification, startNormalForeground brings it back, and
 * destroying the service removes it again.
 */
package com.syvonix.lib.applet.media.video.server

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import com.syvonix.lib.applet.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    @Test
    fun startedInTheForeground() {
        val app = RuntimeEnvironment.getApplication()
        // Without POST_NOTIFICATIONS granted, the notification checks could not see a posted
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerService.start(activity, true)

        // The system runs the service that start() asked for.
        val intent = shadowOf(activity).nextStartedService
        // create() then startCommand() run the service as the system would, and the notification
        // is posted on start.
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = notifications.getNotification(10001)
        assertNotNull(notification)
        assertEquals("media", notification.channelId)
        assertEquals(app.getString(R.string.fin_applet_media_notification_text), notification.extras.getString(Notification.EXTRA_TEXT))
        // The posted notification is also the one the service passed to startForeground.
        assertEquals(notification, shadowOf(service.get()).lastForegroundNotification)

        val binder = service.get().onBind(intent) as PlayerBinder
        // The binder toggles the notification, and service.destroy() finally clears it.
        binder.destroyNormalForeground()
        assertNull(notifications.getNotification(10001))
        binder.startNormalForeground()
        assertNotNull(notifications.getNotification(10001))
        service.destroy()
        assertNull(notifications.getNotification(10001))
    }
}
