/*
 * Presents a setup screen whose buttons open the system settings the app relies on: notification
 * listener access, exemption from battery optimization, and a maker auto-start screen, plus a
 * button that finishes the activity. Each button only launches an intent. The screen neither
 * checks nor shows whether any of these is already granted, so tapping a button again simply
 * reopens the same settings page.
 */
package com.example.hyperautoresponder

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme

class PermissionsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HyperAutoResponderTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text("Permisos necesarios", style = MaterialTheme.typography.titleLarge)
                        // Opens the system list of notification listeners using the settings
                        // action string. The user switches the app on there; nothing here reads
                        // the outcome.
                        Button(onClick = {
                            startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                        }, modifier = Modifier.fillMaxWidth()) { Text("Habilitar acceso a notificaciones") }
                        Button(onClick = {
                            try {
                                // The battery request dialog needs the app's own package passed as
                                // a package: URI. Every exception, such as no activity handling
                                // the action, is swallowed, so in that case the button just does
                                // nothing.
                                val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                i.data = Uri.parse("package:$packageName")
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(i)
                            } catch (_: Exception) {}
                        }, modifier = Modifier.fillMaxWidth()) { Text("Eximir de optimización de batería (¡bot siempre activo!)") }
                        Button(onClick = {
                            openAutoStartSettings(this@PermissionsActivity)
                        }, modifier = Modifier.fillMaxWidth()) { Text("Activar inicio automático / autolanzamiento") }

                        // Botón para cerrar y volver a la pantalla principal
                        Button(onClick = {
                            finish()
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("Cerrar y volver a la pantalla principal")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Opens the first maker auto-start screen that answers (Xiaomi, Oppo/Realme, Vivo, Huawei, Asus),
 * else the app's details settings. Every failure is swallowed.
 */
fun openAutoStartSettings(activity: Activity) {
    // Each pair is a package and an activity class of a maker's security app. Building explicit
    // component intents makes the launch throw at once when that app or activity is absent.
    val makers = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.asus.mobilemanager" to "com.asus.mobilemanager.autostart.AutoStartActivity",
    ).map { (p, c) -> Intent().setComponent(ComponentName(p, c)) }
    // The app-details intent comes last, so it is tried only after all five maker screens fail. A
    // missing component makes startActivity throw, the catch moves on to the next intent, and
    // return stops at the first success. Example: on a device with only the Vivo package, the
    // Xiaomi and Oppo attempts throw and the Vivo screen opens.
    for (i in makers + Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))) {
        try { activity.startActivity(i); return } catch (_: Exception) {}
    }
}
