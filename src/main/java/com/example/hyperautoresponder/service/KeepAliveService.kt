/*
 * Keeps the app's process running as a foreground service with a minimal-importance ongoing
 * notification and a partial wake lock, and arranges for itself to come back. Callers use start
 * and stop, and onCreate sets up the channel, wake lock, foreground notification, a 30-minute
 * exact alarm and a 6-hour update check. Each onStartCommand re-reads the global switch: when it
 * is off the service cancels the alarm and stops, otherwise it pushes the alarm forward. When the
 * alarm fires it re-enters onStartCommand with the RESTART_SERVICE action, which also probes the
 * notification listener.
 */
package com.example.hyperautoresponder.service

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.hyperautoresponder.R
import com.example.hyperautoresponder.data.AppUpdateManager
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.SettingsRepository

class KeepAliveService : Service() {
    companion object {
        private const val NOTIF_ID = 1001
        private const val CHANNEL_ID = "har_keep_alive"
        /**
         * Request code that, together with the RESTART_SERVICE intent, identifies the one alarm
         * PendingIntent; scheduleRestart and cancelRestart must use the same value to match it.
         */
        private const val RESTART_ALARM_ID = 2001
        private const val RESTART_INTERVAL_MS = 30 * 60 * 1000L  // 30 minutes
        private const val UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L // 6 horas

        fun start(context: Context) {
            // On Android 13+ we must have POST_NOTIFICATIONS granted to show the FGS notification
            if (Build.VERSION.SDK_INT >= 33) {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    InAppLogRepository.add("HAR", "Cannot start foreground: POST_NOTIFICATIONS not granted")
                    return
                }
            }
            val intent = Intent(context, KeepAliveService::class.java)
            // From Android O, a service started with startForegroundService must call
            // startForeground shortly afterwards, which onCreate does; older versions use a plain
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, KeepAliveService::class.java)
            context.stopService(intent)
        }
    }

    /**
     * Partial wake lock taken in onCreate with no timeout, so the CPU stays awake until
     * releaseWakeLock runs in onDestroy.
     */
    private var wakeLock: android.os.PowerManager.WakeLock? = null
    /**
     * Runs periodicUpdateRunnable on the main thread; onDestroy removes its callbacks so no check
     * is posted after the service ends.
     */
    private val updateHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        InAppLogRepository.add("HAR", "KeepAliveService onCreate")
        createChannelIfNeeded()
        acquireWakeLock()
        // If startForeground throws, the alarm and update check are never set up and the service
        // stops itself; onDestroy then releases the wake lock already taken above.
        try {
            startForeground(NOTIF_ID, buildNotification())
            scheduleRestart() // Programar reinicio automático
            // Programar verificación de actualizaciones
            updateHandler.postDelayed(periodicUpdateRunnable, 60000) // Primera verificación a los 1 minuto
        } catch (e: Exception) {
            InAppLogRepository.add("HAR", "startForeground failed: ${e.javaClass.simpleName}: ${e.message}")
            stopSelf()
        }
    }

    /**
     * Built when the object is constructed, so it exists before onCreate posts it. It reposts
     * itself every 6 hours whether or not auto-update is on, so turning the setting on later takes
     * effect at the next tick; the check itself runs on a new thread.
     */
    private val periodicUpdateRunnable = object : Runnable {
        override fun run() {
            if (SettingsRepository.isAutoUpdateEnabled(applicationContext)) {
                Thread {
                    val result = AppUpdateManager.checkForUpdate(applicationContext)
                    if (result is AppUpdateManager.UpdateCheckResult.UpdateAvailable) {
                        AppUpdateManager.notifyUpdateAvailable(applicationContext, result.info)
                    }
                }.start()
            }
            updateHandler.postDelayed(this, UPDATE_CHECK_INTERVAL_MS)
        }
    }

    private fun acquireWakeLock() {
        try {
            // Skips creating a second lock while one is held, so repeated calls do not stack
            // acquisitions.
            if (wakeLock == null || wakeLock?.isHeld != true) {
                val powerManager = getSystemService(POWER_SERVICE) as android.os.PowerManager
                wakeLock = powerManager.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    "HyperAutoResponder::KeepAliveWakeLock"
                )
                wakeLock?.acquire()
                InAppLogRepository.add("HAR", "WakeLock acquired successfully")
            }
        } catch (e: Exception) {
            InAppLogRepository.add("HAR", "Failed to acquire WakeLock: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                wakeLock = null
                InAppLogRepository.add("HAR", "WakeLock released")
            }
        } catch (e: Exception) {
            InAppLogRepository.add("HAR", "Failed to release WakeLock: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read on every start, including alarm and receiver restarts, so switching the global
        // setting off stops the service at its next start and clears the pending alarm.
        if (!SettingsRepository.isGlobalEnabled(applicationContext)) {
            InAppLogRepository.add("HAR", "KeepAliveService stopped (global disabled)")
            cancelRestart() // Cancelar reinicios si está deshabilitado
            stopSelf()
            return START_NOT_STICKY
        }
        
        // Si recibimos la acción de reinicio, comprobar el NotificationListener
        if (intent?.action == "RESTART_SERVICE") {
            InAppLogRepository.add("HAR", "KeepAliveService restarted by alarm")
            checkAndRestartNotificationListener()
        }
        
        InAppLogRepository.add("HAR", "KeepAliveService running in foreground")
        // Each start replaces the pending alarm, pushing it 30 minutes from now: if the service
        // starts at T the alarm is due at T+30m, and a screen-on start at T+10m moves it to T+40m.
        scheduleRestart() // Re-agendar el siguiente reinicio
        // STICKY asks the system to recreate the service, with a null intent, after it kills the
        // process.
        return START_STICKY
    }

    override fun onDestroy() {
        updateHandler.removeCallbacks(periodicUpdateRunnable)
        releaseWakeLock()
        super.onDestroy()
        InAppLogRepository.add("HAR", "KeepAliveService onDestroy")
        // Si el servicio está habilitado globalmente, programar reinicio
        if (SettingsRepository.isGlobalEnabled(applicationContext)) {
            InAppLogRepository.add("HAR", "Service destroyed but global enabled - scheduling restart")
            scheduleRestart()
        } else {
            cancelRestart()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel with this id keeps its importance, so calling this again on each
            // onCreate does not change a channel the user has edited.
            val ch = NotificationChannel(
                CHANNEL_ID,
                "HyperAutoResponder",
                NotificationManager.IMPORTANCE_MIN
            )
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(): Notification {
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of letting the
        // system defer it on Android 12+.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("HyperAutoResponder activo")
            .setContentText("Escuchando notificaciones para auto-responder")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Programar reinicio automático del servicio cada 30 minutos
     */
    private fun scheduleRestart() {
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, KeepAliveService::class.java).apply {
                action = "RESTART_SERVICE"
            }
            
            // Same component, action and request code each time, so FLAG_UPDATE_CURRENT returns
            // the same PendingIntent and AlarmManager replaces the earlier alarm rather than
            // adding one.
            val pendingIntent = PendingIntent.getService(
                this,
                RESTART_ALARM_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Elapsed realtime counts time since boot, including sleep, so wall-clock changes do
            // not move the alarm; the WAKEUP type and setExactAndAllowWhileIdle let it fire while
            // the device is idle.
            val triggerTime = SystemClock.elapsedRealtime() + RESTART_INTERVAL_MS
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerTime,
                pendingIntent
            )
            
            InAppLogRepository.add("HAR", "Restart alarm scheduled for 30 minutes")
        } catch (e: Exception) {
            // Failures, such as a SecurityException where exact alarms are not permitted, are only
            // logged, leaving no alarm set.
            InAppLogRepository.add("HAR", "Failed to schedule restart: ${e.message}")
        }
    }
    
    private fun cancelRestart() {
        try {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Must match scheduleRestart's intent and request code exactly, or the cancel finds no
            // matching alarm.
            val intent = Intent(this, KeepAliveService::class.java).apply {
                action = "RESTART_SERVICE"
            }
            val pendingIntent = PendingIntent.getService(
                this,
                RESTART_ALARM_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
            InAppLogRepository.add("HAR", "Restart alarm cancelled")
        } catch (e: Exception) {
            InAppLogRepository.add("HAR", "Failed to cancel restart: ${e.message}")
        }
    }
    
    private fun checkAndRestartNotificationListener() {
        try {
            // Verificar si el NotificationListener está habilitado
            val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
            val pkgName = packageName
            val enabled = flat != null && flat.contains(pkgName)
            
            if (enabled) {
                InAppLogRepository.add("HAR", "NotificationListener is enabled")
                // Intentar reiniciar el servicio de notificaciones
                val listenerIntent = Intent("android.service.notification.NotificationListenerService")
                listenerIntent.setPackage(pkgName)

                try {
                    startService(listenerIntent)
                } catch (e: Exception) {
                    InAppLogRepository.add("HAR", "Failed to restart NotificationListener: ${e.message}")
                }
            } else {
                InAppLogRepository.add("HAR", "NotificationListener is NOT enabled")
            }
        } catch (e: Exception) {
            InAppLogRepository.add("HAR", "Error checking NotificationListener: ${e.message}")
        }
    }
}
