/*
 * Drives the boot and restart receivers and KeepAliveService through Robolectric's shadows instead
 * of a device. Started services are read from the application's queue, the main looper's clock is
 * advanced by hand to pass the boot delay, and the alarm manager and wake lock are inspected
 * directly. The first test checks which broadcasts start the service, and that a boot start is
 * delayed, keeps the broadcast open meanwhile and starts nothing if the global switch goes off
 * before the delay ends. The second checks that the service runs in the foreground and, once
 * switched off, stops itself, cancels its alarm and releases its wake lock.
 */
package com.example.hyperautoresponder.receiver

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.service.KeepAliveService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowPowerManager

/** Boot and restart broadcasts bring the keep-alive service back only while the global switch is on. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun bootAndRestartStartServiceOnlyWhenEnabled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        RestartReceiver().onReceive(app, Intent(Intent.ACTION_USER_PRESENT))
        // nextStartedService removes the start it returns, so each check sees only the starts made
        // since the previous one.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        RestartReceiver().onReceive(app, Intent("com.example.OTHER"))
        assertNull(shadowOf(app).nextStartedService)

        // These are the receivers registered at runtime, as the shadow records them; exactly one
        // of each kind is expected.
        val receivers = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        app.unregisterReceiver(receivers.filterIsInstance<RestartReceiver>().single())   // it starts on boot at once
        val boot = receivers.filterIsInstance<BootReceiver>().single()
        fun bootCompleted() = app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        bootCompleted()
        // After 9 s the delayed start has not run yet; together with the next step, this shows it
        // fires between 9 and 10 s after the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // The broadcast stays open through the delay, so the process is kept until the service starts.
        val held = Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(boot).originalPendingResult).future
        // wentAsync shows the receiver called goAsync, and the pending result's future stays open
        // until the result is finished.
        assertTrue(shadowOf(boot).wentAsync() && !held.isDone)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(held.isDone)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        bootCompleted()
        SettingsRepository.setGlobalEnabled(app, false)          // switched off during the boot delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The test expects the switch to be read when the delay ends, not when the broadcast
        // arrives, so no start is queued.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun serviceRunsInForegroundAndStopsWhenSwitchedOff() {
        // Creates the service and delivers one start command with startId 1.
        val controller = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(shadowOf(service).isForegroundStopped.not() && shadowOf(service).lastForegroundNotification != null)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Exactly one alarm is expected while the service is running.
        assertEquals(1, alarms.size)
        SettingsRepository.setGlobalEnabled(app, false)
        // A second command after the switch goes off must make the service stop itself and cancel
        // that alarm.
        controller.startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0, shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size)
        controller.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)   // no CPU kept awake once the service is gone
    }
}
