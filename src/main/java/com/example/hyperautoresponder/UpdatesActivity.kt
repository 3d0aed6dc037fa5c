/*
 * Shows an update screen that checks for a newer app build and downloads it, with all screen state
 * held as Compose state inside UpdatesScreen. The screen passes that state to checkNow and
 * installUpdate only as getter and setter lambdas, so those helpers never touch Compose directly.
 * checkNow does its lookup on its own Thread, and both helpers deliver every result through a
 * main-looper Handler before writing state. The auto-sync switch is persisted in
 * SettingsRepository and, when on, triggers one check as the screen first composes.
 */
package com.example.hyperautoresponder

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hyperautoresponder.data.AppUpdateManager
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme
import com.example.hyperautoresponder.ui.theme.cyberBorder
import com.example.hyperautoresponder.ui.theme.cyberCyan

/**
 * Reads no intent data; everything visible happens inside UpdatesScreen.
 */
class UpdatesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose content stands in for an XML layout; UpdatesScreen renders inside HyperAutoResponderTheme.
        setContent {
            HyperAutoResponderTheme {
                UpdatesScreen()
            }
        }
    }
}

/**
 * Owns the update state: the status text, the pending UpdateInfo, and the checking and downloading
 * flags that gate both buttons. The state is held with remember, so it survives recomposition but
 * is rebuilt from scratch when the activity is recreated.
 */
@Composable
fun UpdatesScreen(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // One Handler on the main looper, remembered so every callback posts to the same instance and
    // state is written on the main thread rather than on the worker thread.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Seeded once from the saved preference; afterwards only the switch changes it, writing both
    // here and to SettingsRepository.
    var autoUpdateEnabled by remember { mutableStateOf(SettingsRepository.isAutoUpdateEnabled(context)) }
    // Fixed starting text that is not read from the package; the first check result replaces it.
    var status by remember { mutableStateOf("Versión instalada: v1.9 (build 10)") }
    var availableUpdate by remember { mutableStateOf<AppUpdateManager.UpdateInfo?>(null) }
    var isChecking by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    // Treated as a percentage: the bar divides it by 100 and the label appends a percent sign.
    var progress by remember { mutableStateOf(0) }

    // Keyed on Unit, so it runs only on the first composition and reads autoUpdateEnabled at that
    // moment; turning the switch on later does not start a check.
    LaunchedEffect(Unit) {
        if (autoUpdateEnabled) {
            // isChecking goes in as a lambda so checkNow reads the current flag rather than a
            // value captured when the lambda was built.
            checkNow(
                context = context,
                handler = handler,
                isChecking = { isChecking },
                setChecking = { isChecking = it },
                setStatus = { status = it },
                setAvailable = { availableUpdate = it },
            )
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = "HyperAutoResponder",
                modifier = Modifier.size(40.dp),
            )
            Column {
                Text(
                    text = "ACTUALIZACIONES OTA",
                    style = MaterialTheme.typography.titleLarge,
                    color = cyberCyan,
                )
                Text(
                    text = "VERSIONES Y SINCRONIZACIÓN",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            border = BorderStroke(1.dp, cyberBorder),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Sincronización automática", style = MaterialTheme.typography.bodyLarge)
                    Switch(
                        checked = autoUpdateEnabled,
                        onCheckedChange = { value ->
                            autoUpdateEnabled = value
                            SettingsRepository.setAutoUpdateEnabled(context, value)
                        },
                    )
                }

                Text(status, fontSize = 13.sp)

                // Shown only when an update is known and its changelog has non-whitespace text; a
                // blank changelog hides this row but still leaves the install button below.
                availableUpdate?.takeIf { it.changelog.isNotBlank() }?.let { update ->
                    Text(
                        text = "Novedades v${update.versionName}: ${update.changelog}",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Visible only while a download is running; for example progress 42 draws the bar
                // at 0.42 and the label reads 42%.
                if (isDownloading) {
                    LinearProgressIndicator(
                        progress = progress / 100f,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Progreso: $progress%", style = MaterialTheme.typography.labelSmall)
                }

                // Disabled while checking or downloading; checkNow also returns early when a check
                // is already running, so a quick double tap cannot start two threads.
                Button(
                    onClick = {
                        checkNow(
                            context = context,
                            handler = handler,
                            isChecking = { isChecking },
                            setChecking = { isChecking = it },
                            setStatus = { status = it },
                            setAvailable = { availableUpdate = it },
                        )
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = !isChecking && !isDownloading,
                ) {
                    if (isChecking) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("Buscar actualización ahora")
                }

                // Appears only after a check returns UpdateAvailable; an UpToDate result clears
                // availableUpdate and removes it, while an Error leaves any earlier value in
                // place.
                availableUpdate?.let { update ->
                    Button(
                        onClick = {
                            availableUpdate?.let { info ->
                                installUpdate(
                                    context = context,
                                    setStatus = { status = it },
                                    setDownloading = { isDownloading = it },
                                    setProgress = { progress = it },
                                    handler = handler,
                                    info = info,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        enabled = !isDownloading,
                    ) {
                        if (isDownloading) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("Descargar e instalar v${update.versionName}")
                    }
                }
            }
        }

        // Finishes the host only when the context is an Activity; otherwise the click does
        // nothing.
        OutlinedButton(
            onClick = { (context as? Activity)?.finish() },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            border = BorderStroke(1.dp, cyberBorder),
        ) {
            Text("EXIT (Managed by Android)")
        }
    }
}

/**
 * Runs one update check on a new background thread and reports the outcome through the setters.
 * The guard and setChecking(true) run on the caller's thread before the thread starts, so a second
 * call made before the result is posted returns immediately.
 */
private fun checkNow(
    context: Context,
    handler: Handler,
    isChecking: () -> Boolean,
    setChecking: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    setAvailable: (AppUpdateManager.UpdateInfo?) -> Unit,
) {
    if (isChecking()) return
    setChecking(true)
    setStatus("Sincronizando con updates.example/store...")
    // checkForUpdate runs on this plain Thread, so any blocking it does stalls the worker, not the
    // UI.
    Thread {
        val result = AppUpdateManager.checkForUpdate(context)
        // Every setter runs inside handler.post so state changes happen on the main looper;
        // setChecking(false) comes first so the button is re-enabled whatever the result.
        handler.post {
            setChecking(false)
            when (result) {
                is AppUpdateManager.UpdateCheckResult.UpdateAvailable -> {
                    setAvailable(result.info)
                    setStatus("Nueva versión disponible: v${result.info.versionName} (build ${result.info.versionCode})")
                }
                is AppUpdateManager.UpdateCheckResult.UpToDate -> {
                    setAvailable(null)
                    setStatus("Sistema actualizado (v${result.currentVersionName} · build ${result.currentVersionCode})")
                }
                is AppUpdateManager.UpdateCheckResult.Error -> {
                    // An error leaves availableUpdate unchanged, so an update found earlier stays
                    // installable.
                    setStatus("Error de sincronización: ${result.message}")
                }
            }
        }
    }.start()
}

/**
 * Downloads and installs info only when the app may install packages; otherwise it explains why,
 * opens the permission screen and returns without setting the downloading flag. After granting,
 * the user must tap again, because nothing here resumes the install.
 */
private fun installUpdate(
    context: Context,
    setStatus: (String) -> Unit,
    setDownloading: (Boolean) -> Unit,
    setProgress: (Int) -> Unit,
    handler: Handler,
    info: AppUpdateManager.UpdateInfo,
) {
    if (!AppUpdateManager.canInstallPackages(context)) {
        setStatus("Concede permiso para instalar aplicaciones desconocidas y vuelve a intentar.")
        AppUpdateManager.openInstallPermissionSettings(context)
        return
    }
    // Flag and progress are reset before the call so the bar starts at 0% even after an earlier
    // attempt.
    setDownloading(true)
    setProgress(0)
    setStatus("Descargando v${info.versionName}...")
    AppUpdateManager.downloadAndInstall(
        context,
        info,
        { p -> handler.post { setProgress(p) } },
        { ok, err ->
            handler.post {
                // Runs for both success and failure; for example ok=false with err=null shows the
                // generic failure text.
                setDownloading(false)
                setStatus(
                    if (ok) "Descarga completa. Sigue el instalador de Android."
                    else err ?: "No se pudo descargar la actualización"
                )
            }
        },
    )
}
