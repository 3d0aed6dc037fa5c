/*
 * Renders one catalog model's card in Compose. The card shows one of three states: downloading
 * with progress and a cancel button, downloaded with use and delete buttons, or a download button.
 * The caller supplies the status flags and shared MutableState handles; button handlers write to
 * those handles and to SettingsRepository through LocalModelPrefs. Downloads and model loads run
 * on plain threads and post their results back through mainHandler. OnDeviceAutoResponder stores
 * the chosen URI and asks OnDeviceLLMEngine to load the model, or closes and drops the loaded
 * instance.
 */
package com.example.hyperautoresponder

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hyperautoresponder.data.OnDeviceLLMEngine
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.ui.theme.cyberCyan
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The three Boolean flags are fixed when the instance is built and pick which branch renders. The
 * MutableState fields are read during composition and written by the handlers. downloadingModelId
 * holds the id of the model being downloaded, or null when no download is running.
 */
internal class LocalModelCardContent(
    private val model: SuggestedLocalModel,
    private val isThisDownloading: Boolean,
    private val isDownloaded: Boolean,
    private val isActive: Boolean,
    private val downloadProgress: MutableState<Int>,
    private val downloadStatusText: MutableState<String>,
    private val cancelFlag: AtomicBoolean,
    private val localFile: File,
    private val context: Context,
    private val modelUriStr: MutableState<String>,
    private val modelName: MutableState<String>,
    private val isOnDeviceEnabled: MutableState<Boolean>,
    private val isLoadingModel: MutableState<Boolean>,
    private val mainHandler: Handler,
    private val modelInfo: MutableState<OnDeviceLLMEngine.ModelFileInfo?>,
    private val downloadRevision: MutableState<Int>,
    private val downloadingModelId: MutableState<String?>,
    private val modelsDir: File,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(model.title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // isActive is tested before isDownloaded, so a model that is both shows "ACTIVO ·
                // <size>" rather than "DESCARGADO".
                Text(
                    when {
                        isActive -> "ACTIVO · ${model.sizeLabel}"
                        isDownloaded -> "DESCARGADO · ${model.sizeLabel}"
                        else -> model.sizeLabel
                    },
                    color = if (isActive || isDownloaded) cyberCyan
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                model.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The downloading branch wins over the downloaded one, so a card whose download is
            // running never offers the use or delete buttons.
            if (isThisDownloading) {
                // downloadProgress holds a percentage from 0 to 100; dividing by 100f maps it to
                // the indicator's 0..1 range, so 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = downloadProgress.value / 100f,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        downloadStatusText.value,
                        color = cyberCyan,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Cancel only raises the flag. The worker thread reads it through isCancelled,
                    // and the state reset happens in the completion post further down.
                    OutlinedButton(onClick = { cancelFlag.set(true) }) { Text("Cancelar") }
                }
            } else if (isDownloaded) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Before the thread starts, this stores the file URI and the model title in
                    // settings and marks on-device use as enabled. It also sets isLoadingModel, so
                    // the loading state is visible while the load runs.
                    Button(
                        onClick = {
                            val uri = Uri.fromFile(localFile).toString()
                            LocalModelPrefs.setUri(context, model, uri)
                            modelUriStr.value = uri
                            modelName.value = model.title
                            isOnDeviceEnabled.value = true
                            LocalModelPrefs.setOnDeviceEnabled(context, true)
                            isLoadingModel.value = true
                            Thread {
                                // The load runs on its own thread, so a large model doesn't freeze
                                // the screen while the loading flag is shown. The results are
                                // applied on the main thread.
                                val ok = OnDeviceAutoResponder.loadFromUri(context, uri)
                                // The model info is read after the load attempt, so it describes
                                // the result of this attempt, whether it succeeded or failed.
                                val info = OnDeviceLLMEngine.getLastModelInfo(context)
                                // The Toast and the state writes are posted to mainHandler, so
                                // they run on the handler's thread rather than the loader thread.
                                mainHandler.post {
                                    isLoadingModel.value = false
                                    modelInfo.value = info
                                    if (ok) Toast.makeText(
                                        context, "Modelo cargado ✓", Toast.LENGTH_SHORT
                                    ).show()
                                    else Toast.makeText(
                                        context,
                                        "No se pudo cargar el modelo (formato no soportado).",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            }.start()
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isActive,
                    ) {
                        // The button is disabled while the model is active, and its label changes
                        // to "En uso".
                        Text(if (isActive) "En uso" else "Usar este modelo")
                    }
                    OutlinedButton(onClick = {
                        if (isActive) {
                            // Siendo el activo, no lo borramos del storage: el
                            // motor lo tiene abierto. Solo desactivamos el LLM.
                            OnDeviceAutoResponder.clear()
                            LocalModelPrefs.setOnDeviceEnabled(context, false)
                            // The single-argument setUri writes an empty URI, so the stored model
                            // is forgotten. The stored model name is left as it is.
                            LocalModelPrefs.setUri(context, "")
                            modelUriStr.value = ""
                            modelName.value = ""
                            isOnDeviceEnabled.value = false
                            // Setting modelInfo to null drops the info that was shown for the
                            // model that was loaded.
                            modelInfo.value = null
                            Toast.makeText(
                                context,
                                "Modelo desactivado. Los archivos quedarán borrados al reiniciar la app (Android ya lo mantiene cargado en memoria).",
                                Toast.LENGTH_LONG,
                            ).show()
                        } else {
                            // Only an inactive model's file is removed here.
                            localFile.delete()
                            // The stored URI is cleared only when it points at this model's file
                            // name. The URIs of other models stay untouched.
                            LocalModelPrefs.clearCatalogUri(context, model)
                            // Incrementing downloadRevision changes a state value, so composables
                            // that read it recompose.
                            downloadRevision.value++
                            downloadStatusText.value = ""
                            Toast.makeText(context, "Archivo borrado ✓", Toast.LENGTH_SHORT).show()
                        }
                    }) { Text("Borrar") }
                }
            } else {
                // Si otro catálogo se está descargando, deshabilitamos este botón
                // para no disparar dos descargas a la vez.
                val anotherDownloading = downloadingModelId.value != null
                // The handler first resets cancelFlag, so an earlier cancel does not abort the new
                // download. It then claims downloadingModelId, which disables the download buttons
                // of cards reading that state, and seeds the progress and status before the thread
                // starts.
                Button(
                    onClick = {
                        cancelFlag.set(false)
                        downloadingModelId.value = model.id
                        downloadProgress.value = 0
                        downloadStatusText.value = "Conectando…"
                        Thread {
                            // downloadModelFile runs blocking on this worker thread and reports
                            // success as a Boolean. Cancellation or failure shows up as false.
                            val ok = downloadModelFile(
                                modelId = model.id,
                                downloadUrl = model.downloadUrl,
                                modelsDir = modelsDir,
                                isCancelled = { cancelFlag.get() },
                                onProgress = { pct, done, total ->
                                    mainHandler.post {
                                        // Byte counts become whole megabytes by integer division.
                                        // For example, done = 157286400 and total = 314572800 give
                                        // "150 MB de 300 MB".
                                        downloadProgress.value = pct
                                        // A total of zero or less is treated as an unknown size,
                                        // so only the downloaded amount is shown.
                                        downloadStatusText.value = if (total > 0L)
                                            "${done / (1024 * 1024)} MB de " +
                                                "${total / (1024 * 1024)} MB"
                                        else "${done / (1024 * 1024)} MB"
                                    }
                                },
                            )
                            // This completion post is queued after every progress post from the
                            // same thread. Because the handler runs posts in order, no late
                            // progress update can overwrite the final state.
                            mainHandler.post {
                                // downloadingModelId is cleared on both success and failure, so
                                // the download buttons are enabled again either way.
                                downloadingModelId.value = null
                                if (ok) {
                                    // On success, the revision bump lets readers of
                                    // downloadRevision recompose with the new file present.
                                    downloadRevision.value++
                                    downloadStatusText.value = ""
                                    Toast.makeText(
                                        context, "${model.title} descargado ✓",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                } else {
                                    // On failure or cancellation, the status text keeps an
                                    // explanation, and a long Toast suggests checking the network.
                                    downloadStatusText.value = "Descarga falló o fue cancelada."
                                    Toast.makeText(
                                        context,
                                        "No se pudo descargar ${model.title}. ¿Hay red?",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                            }
                        }.start()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !anotherDownloading,
                ) { Text("Descargar ${model.title} (~${model.sizeLabel})") }
            }
        }
    }
}

/**
 * The card's names for the on-device settings kept in SettingsRepository.
 */
internal object LocalModelPrefs {
    /**
     * This overload writes only the URI. The card calls it with "" to forget the stored model.
     */
    fun setUri(context: Context, uri: String) = SettingsRepository.setOnDeviceModelUri(context, uri)

    /**
     * This overload stores the URI and also records the model's title as the on-device model name.
     */
    fun setUri(context: Context, model: SuggestedLocalModel, uri: String) {
        setUri(context, uri)
        SettingsRepository.setOnDeviceModelName(context, model.title)
    }

    fun setOnDeviceEnabled(context: Context, enabled: Boolean) = SettingsRepository.setOnDeviceEnabled(context, enabled)

    // Forgets the stored model when it is this catalog model's (deleted) file.
    fun clearCatalogUri(context: Context, model: SuggestedLocalModel) {
        if (SettingsRepository.getOnDeviceModelUri(context).endsWith("/" + model.fileName)) setUri(context, "")
    }
}

/**
 * Loads or drops the model of OnDeviceLLMEngine for the card.
 */
internal object OnDeviceAutoResponder {
    /**
     * The URI is written to settings first, and loadModel is then called with only the context.
     * The method returns loadModel's Boolean result unchanged.
     */
    fun loadFromUri(context: Context, uri: String): Boolean {
        SettingsRepository.setOnDeviceModelUri(context, uri)
        return OnDeviceLLMEngine.loadModel(context)
    }

    fun clear() {
        // Because of the safe call, clearing does nothing when no instance is loaded. Setting the
        // instance to null afterwards means no later caller can reach the closed instance.
        OnDeviceLLMEngine.llmInferenceInstance?.close()
        OnDeviceLLMEngine.llmInferenceInstance = null
    }
}
