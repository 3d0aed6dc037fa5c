package com.example.hyperautoresponder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.service.KeepAliveService

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: ""
        InAppLogRepository.add("HAR", "BootReceiver onReceive action=$action")
        // The enabled check runs when the 10-second delay expires, not at receipt, so a change to
        // the global switch during the delay still applies. The broadcast is held open until
        // then, so the process is not dropped before the service starts.
        val pendingResult = goAsync()
        Handler(Looper.getMainLooper()).postDelayed({
            if (SettingsRepository.isGlobalEnabled(context)) {
                KeepAliveService.start(context)
                InAppLogRepository.add("HAR", "KeepAliveService started after boot (delayed)")
            } else {
                InAppLogRepository.add("HAR", "Global disabled; not starting service on boot")
            }
            pendingResult.finish()
        }, 10000) // 10 seconds
    }
}
