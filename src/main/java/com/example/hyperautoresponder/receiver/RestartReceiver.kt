/*
 * Restarts the keep-alive service when one of a fixed set of boot, package-replace, screen-on or
 * unlock broadcasts arrives and the global switch is on; any other action, including a null intent
 * (read as an empty action), is only logged.
 */
package com.example.hyperautoresponder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.service.KeepAliveService

class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: ""
        InAppLogRepository.add("HAR", "RestartReceiver onReceive action=$action")
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_REBOOT,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_USER_PRESENT,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                // Checked on each broadcast, with no delay, so screen-on and unlock events also
                // revive the service after the switch is turned back on.
                if (SettingsRepository.isGlobalEnabled(context)) {
                    InAppLogRepository.add("HAR", "Restarting service due to $action")
                    KeepAliveService.start(context)
                } else {
                    InAppLogRepository.add("HAR", "Global disabled; not starting service on $action")
                }
            }
        }
    }
}
