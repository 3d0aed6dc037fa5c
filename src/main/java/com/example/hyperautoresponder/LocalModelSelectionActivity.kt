/*
 * Shows a Compose screen where the user turns on-device reply generation on or off, picks a model
 * file, downloads one of three listed models into app storage, sets the CPU thread count and runs
 * a test prompt. The activity only sets the content, while the composable keeps all state in
 * remembered values seeded from SettingsRepository and writes each change straight back there.
 * Work that can block (model inspection, download and test generation) runs on plain threads and
 * posts its results through a main-looper Handler, so Compose state is only written on the main
 * thread. downloadModelFile writes into a .part file and renames it when done, after which the
 * screen activates the finished file as the selected model.
 */
package com.example.hyperautoresponder

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.OnDeviceLLMEngine
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme
import com.example.hyperautoresponder.ui.theme.cyberBorder
import com.example.hyperautoresponder.ui.theme.cyberCyan
import com.example.hyperautoresponder.ui.theme.cyberError
import java.io.File

/**
 * Hosts the screen inside the app theme and hands it, as onBack, the action built from this
 * activity; the screen's Volver button calls it.
 */
class LocalModelSelectionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HyperAutoResponderTheme { SelfContainedLocalModelScreen(onBack = FinishActivityAction(this)) } }
    }
}

/**
 * downloadModelFile finds a model's fileName here by id with first, so ids must be unique and any
 * id passed to it must appear in this list. first throws when no entry matches, and that lookup
 * sits before the download's try block.
 */
private val SUGGESTED_LOCAL_MODELS = listOf(
    SuggestedLocalModel(
        id = "smollm-135m",
        title = "SmolLM 135M Instruct",
        sizeLabel = "159 MB",
        description = "Ultra ligero para pruebas rápidas y teléfonos con poca RAM.",
        fileName = "SmolLM-135M-Instruct_multi-prefill-seq_q8_ekv1280.task",
        downloadUrl = "https://huggingface.co/litert-community/SmolLM-135M-Instruct/resolve/main/SmolLM-135M-Instruct_multi-prefill-seq_q8_ekv1280.task"
    ),
    SuggestedLocalModel(
        id = "qwen25-05b",
        title = "Qwen 2.5 0.5B Instruct",
        sizeLabel = "521 MB",
        description = "Ligero y ágil, buen equilibrio en español para pruebas reales.",
        fileName = "Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
        downloadUrl = "https://huggingface.co/litert-community/Qwen2.5-0.5B-Instruct/resolve/main/Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task"
    ),
    SuggestedLocalModel(
        id = "qwen25-15b",
        title = "Qwen 2.5 1.5B Instruct",
        sizeLabel = "1.49 GB",
        description = "Mayor precisión y fluidez en español para uso diario.",
        fileName = "Qwen2.5-1.5B-Instruct_seq128_q8_ekv1280.task",
        downloadUrl = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/Qwen2.5-1.5B-Instruct_seq128_q8_ekv1280.task"
    )
)

/**
 * Owns every piece of screen state. The local functions below close over that state, so they must
 * run on the main thread; the background threads reach them only through mainHandler.post.
 */
@Composable
fun SelfContainedLocalModelScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    
    // Configuration state mapping to internal app prefs
    var isOnDeviceEnabled by remember { mutableStateOf(SettingsRepository.isOnDeviceEnabled(context)) }
    // The string form of the selected model's Uri: a content Uri when picked with the file picker,
    // or a file Uri for a downloaded model. Blank means nothing is selected. It is also compared
    // with each suggested file's Uri to mark the active one.
    var modelUriStr by remember { mutableStateOf(SettingsRepository.getOnDeviceModelUri(context)) }
    var modelName by remember { mutableStateOf(SettingsRepository.getOnDeviceModelName(context)) }
    var cpuThreads by remember { mutableStateOf(SettingsRepository.getOnDeviceCpuThreads(context)) }
    
    // Stays null until an inspection finishes, and is reset to null when no model is selected.
    var modelInfo by remember { mutableStateOf<OnDeviceLLMEngine.ModelFileInfo?>(null) }
    var isLoadingModel by remember { mutableStateOf(false) }

    // Downloader basics
    var downloadingModelId by remember { mutableStateOf<String?>(null) }
    var downloadProgress by remember { mutableStateOf(0) }
    // Shown inside the downloading model's card while downloadingModelId is set, and above the
    // list once it is cleared, so the final success, cancel or error message stays visible.
    var downloadStatusText by remember { mutableStateOf("") }
    // Used as a remember key for each model's isDownloaded check. The existence check on disk only
    // runs again when this counter changes.
    var downloadRevision by remember { mutableStateOf(0) }
    // Shared between the Cancelar button on the main thread and the download thread. The
    // AtomicBoolean makes the write visible to the read loop, and remember keeps the same instance
    // across recompositions.
    val cancelFlag = remember { java.util.concurrent.atomic.AtomicBoolean(false) }
    
    // Prediction testing
    var testPrompt by remember { mutableStateOf("Hola, ¿quién eres y desde dónde respondes?") }
    var testOutput by remember { mutableStateOf("") }
    var isTesting by remember { mutableStateOf(false) }
    
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // mkdirs runs once, on first composition, so the directory exists before any download writes
    // into it or any file check reads from it.
    val modelsDir = remember { File(context.filesDir, "models").also { it.mkdirs() } }

    // Reads the selected model's metadata on a background thread
    fun refreshModelInfo() {
        // A blank Uri skips the background work entirely and clears the info at once.
        if (modelUriStr.isNotBlank()) {
            isLoadingModel = true
            // Captures the Uri this inspection is for, so the check on the main thread can tell
            // whether the selection changed while the thread ran.
            val uriStr = modelUriStr
            Thread {
                val uri = Uri.parse(uriStr)
                val info = OnDeviceLLMEngine.inspectModelFile(context, uri)
                // The results are applied on the main thread, unless another model was chosen
                // meanwhile: then that model's own inspection applies its results.
                mainHandler.post {
                    // If the selection changed meanwhile, isLoadingModel stays true until the
                    // newer inspection posts its own result.
                    if (modelUriStr == uriStr) {
                        modelInfo = info
                        isLoadingModel = false
                    }
                }
            }.start()
        } else {
            modelInfo = null
        }
    }

    // Follows the same steps as the file-picker path: store the Uri and title, force on-device
    // mode on, then inspect the file again. The difference is that it stores a file Uri.
    fun activateModelFile(file: File, displayTitle: String) {
        val uriStr = Uri.fromFile(file).toString()
        modelUriStr = uriStr
        modelName = displayTitle
        SettingsRepository.setOnDeviceModelUri(context, uriStr)
        SettingsRepository.setOnDeviceModelName(context, displayTitle)
        SettingsRepository.setOnDeviceEnabled(context, true)
        isOnDeviceEnabled = true
        refreshModelInfo()
    }

    fun startModelDownload(model: SuggestedLocalModel) {
        // Only one download can run at a time. The other models' Descargar buttons remain visible
        // during a download, so this guard rejects their taps.
        if (downloadingModelId != null) return

        // Clears any earlier cancel request so it cannot stop this new download before its first
        // read.
        cancelFlag.set(false)
        downloadingModelId = model.id
        downloadProgress = 0
        downloadStatusText = "Conectando con servidor..."

        Thread {
            // Points to the same path that downloadModelFile renames into, because both join
            // modelsDir with model.fileName.
            val finalFile = File(modelsDir, model.fileName)
            // The progress callback runs on this thread once per 32 KB chunk, so each update is
            // posted to the main thread. For example, 83,886,080 of 167,772,160 bytes shows 50%
            // and 80 / 160 MB, since integer division drops the remainder.
            val ok = downloadModelFile(model.id, model.downloadUrl, modelsDir, { cancelFlag.get() }) { percent, downloadedBytes, total ->
                if (total > 0L) {
                    val dlMb = downloadedBytes / (1024 * 1024)
                    val totMb = total / (1024 * 1024)
                    mainHandler.post {
                        downloadProgress = percent
                        downloadStatusText = "Descargando: $percent% ($dlMb / $totMb MB)"
                    }
                } else {
                    val dlMb = downloadedBytes / (1024 * 1024)
                    mainHandler.post {
                        downloadStatusText = "Descargando: $dlMb MB"
                    }
                }
            }
            // Posted after downloadModelFile returns. Clearing downloadingModelId brings back the
            // model's action button and shows the final message above the list.
            mainHandler.post {
                downloadingModelId = null
                if (ok) {
                    downloadStatusText = "Modelo descargado y activado: ${model.title}"
                    // Bumps the remember key so every card checks its file on disk again and this
                    // model switches to Activar.
                    downloadRevision = downloadRevision + 1
                    activateModelFile(finalFile, model.title)
                } else {
                    // A failure that happens after a cancel request is reported as a cancellation,
                    // because only the flag decides which message is shown.
                    downloadStatusText = if (cancelFlag.get()) "Descarga cancelada"
                                         else "Error al descargar ${model.title}"
                }
            }
        }.start()
    }

    // File picker launcher
    val filePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            try {
                // Asks for read permission only, since the selected model is only read.
                val flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.contentResolver.takePersistableUriPermission(uri, flags)
            } catch (e: Exception) {
                // Continue without a persisted permission
            }
            
            // The fallback name is used when the provider returns no row, no display name column,
            // or a null name.
            var fileName = "modelo_local.task"
            // query can return null; use closes the cursor on every path.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex) ?: fileName
                    }
                }
            }
            
            // Stores the content Uri string itself, so this selection never matches a suggested
            // model's file Uri.
            modelUriStr = uri.toString()
            modelName = fileName
            SettingsRepository.setOnDeviceModelUri(context, modelUriStr)
            SettingsRepository.setOnDeviceModelName(context, modelName)
            SettingsRepository.setOnDeviceEnabled(context, true)
            isOnDeviceEnabled = true
            
            refreshModelInfo()
        }
    }

    // Load model metadata on first open
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition and inspects whatever
        // model the settings already hold.
        refreshModelInfo()
    }

    // The whole screen scrolls as a single column, because the cards together can be taller than
    // the display.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "MODELO IA LOCAL",
                    style = MaterialTheme.typography.headlineSmall,
                    color = cyberCyan,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Ejecución 100% Autónoma e Integrada dentro de HyperAutoResponder",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Button(onClick = onBack) {
                Text("Volver")
            }
        }

        // Info Card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (isOnDeviceEnabled) MaterialTheme.colorScheme.primaryContainer 
                                 else MaterialTheme.colorScheme.surfaceVariant
            ),
            border = androidx.compose.foundation.BorderStroke(1.dp, if (isOnDeviceEnabled) cyberCyan else cyberBorder)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Ejecutar IA Dentro de Esta App",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = if (isOnDeviceEnabled) "Modo Local Autónomo Activo (Sin apps adicionales)"
                               else "Modo local desactivado",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Toggling writes the setting right away. Turning it off leaves the selected model
                // Uri and name untouched.
                Switch(
                    checked = isOnDeviceEnabled,
                    onCheckedChange = { checked ->
                        isOnDeviceEnabled = checked
                        SettingsRepository.setOnDeviceEnabled(context, checked)
                    }
                )
            }
        }

        // Suggested models card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            border = androidx.compose.foundation.BorderStroke(1.dp, cyberBorder)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Modelos Sugeridos (Descarga Directa)",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Descarga e instala un modelo compatible directamente en el teléfono sin salir de la aplicación.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Hidden during a download so the status is not shown twice, since the downloading
                // card already displays it.
                if (downloadStatusText.isNotBlank() && downloadingModelId == null) {
                    Text(
                        text = downloadStatusText,
                        style = MaterialTheme.typography.labelSmall,
                        color = cyberCyan
                    )
                }

                SUGGESTED_LOCAL_MODELS.forEach { model ->
                    val file = File(modelsDir, model.fileName)
                    // A file above 1 MB counts as a completed download
                    val isDownloaded = remember(downloadRevision, model.id) { file.exists() && file.length() > 1_048_576L }
                    // isActive needs both a completed file and a selected Uri equal to that file's
                    // Uri.
                    val isActive = isDownloaded && modelUriStr == Uri.fromFile(file).toString()
                    val isThisDownloading = downloadingModelId == model.id

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = androidx.compose.foundation.BorderStroke(1.dp, if (isActive) cyberCyan else cyberBorder)
                    ) {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Text(model.title, style = MaterialTheme.typography.titleMedium)
                            Text(model.description, style = MaterialTheme.typography.bodySmall)
                            Text(model.sizeLabel, style = MaterialTheme.typography.labelSmall)

                            // While this model is downloading, its card shows the live status and
                            // a cancel button in place of the action button.
                            if (isThisDownloading) {
                                Text(downloadStatusText, style = MaterialTheme.typography.bodySmall)
                                // Only sets the flag. The download thread sees it before its next
                                // read and ends the download.
                                Button(onClick = { cancelFlag.set(true) }) {
                                    Text("Cancelar")
                                }
                            } else {
                                // A completed file is only activated. Otherwise the download
                                // starts, and it activates the file itself when it succeeds.
                                Button(onClick = {
                                    if (isDownloaded) {
                                        activateModelFile(file, model.title)
                                    } else {
                                        startModelDownload(model)
                                    }
                                }) {
                                    Text(if (isDownloaded) "Activar" else "Descargar")
                                }
                            }
                        }
                    }
                }
            }
        }

        // Model file selector card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            border = androidx.compose.foundation.BorderStroke(1.dp, cyberBorder)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Cargar Archivo de Modelo (.task / .bin)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("O selecciona un archivo de modelo que ya tengas guardado en la memoria del teléfono.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

                if (modelUriStr.isNotBlank()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = androidx.compose.foundation.BorderStroke(1.dp, cyberBorder)
                    ) {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Text(modelName, style = MaterialTheme.typography.bodySmall)

                            // Spinner while an inspection is running; afterwards the size and
                            // validity come from the last result applied.
                            if (isLoadingModel) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp))
                            } else if (modelInfo != null) {
                                // The size is shown in whole MiB, as inspectModelFile rounds it
                                // down. For example, 545,259,520 bytes shows as 520 MB.
                                val estMb = modelInfo?.sizeMB ?: 0L
                                Text("Estimado: $estMb MB  •  Valid: ${modelInfo?.isValid}",
                                     style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                } else {
                    Text("No has seleccionado ningún archivo de modelo todavía.", style = MaterialTheme.typography.bodySmall, color = cyberError)
                }

                Button(
                    onClick = { filePicker.launch(arrayOf("*/*")) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = "Seleccionar archivo")
                }
            }
        }

        // Tuning Card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            border = androidx.compose.foundation.BorderStroke(1.dp, cyberBorder)
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Ajuste de Hilos de CPU ($cpuThreads cores)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // A range of 1 to 8 with 6 steps gives eight stops, one per whole thread count, so
                // toInt keeps the snapped value exactly. Each move is saved immediately.
                Slider(
                    value = cpuThreads.toFloat(),
                    onValueChange = { 
                        cpuThreads = it.toInt()
                        SettingsRepository.setOnDeviceCpuThreads(context, cpuThreads)
                    },
                    valueRange = 1f..8f,
                    steps = 6,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }

        // Offline testing workbench
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            border = androidx.compose.foundation.BorderStroke(1.dp, cyberBorder)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Probador Directo en la App", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("Verifica cómo responderá HyperAutoResponder autónomamente con el modelo cargado.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                
                OutlinedTextField(
                    value = testPrompt,
                    onValueChange = { testPrompt = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Mensaje de prueba") }
                )

                Button(
                    onClick = {
                        if (testPrompt.isBlank()) return@Button
                        isTesting = true
                        testOutput = "Procesando inferencia local dentro de HyperAutoResponder..."
                        
                        Thread {
                            // Generation runs off the main thread. An exception turns into an
                            // ERROR text that is shown as output, and the button stays disabled
                            // through isTesting until the result is posted.
                            val result = try {
                                OnDeviceLLMEngine.generateSync(context, testPrompt)
                            } catch (e: Exception) {
                                "ERROR: ${e.message}"
                            }
                            mainHandler.post {
                                isTesting = false
                                testOutput = result
                            }
                        }.start()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isTesting
                ) {
                    Text("Probar")
                }

                // The output card appears once a test starts and keeps the last result visible
                // afterwards.
                if (testOutput.isNotBlank()) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = androidx.compose.foundation.BorderStroke(1.dp, cyberBorder)
                    ) {
                        Text(
                            text = testOutput, 
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                }
            }
        }

        // Notes card
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            border = androidx.compose.foundation.BorderStroke(1.dp, cyberBorder)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Información", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    "Los modelos descargados se guardan en el almacenamiento interno de la aplicación.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Downloads the suggested model with this id into modelsDir, under its fileName. Returns false on
 * any failure or cancellation. onProgress gets the percentage, the bytes so far and the total
 * (-1 when the server sends no Content-Length), once per chunk, on the downloading thread.
 */
internal fun downloadModelFile(
    modelId: String,
    downloadUrl: String,
    modelsDir: File,
    isCancelled: () -> Boolean,
    onProgress: (Int, Long, Long) -> Unit,
): Boolean {
    // Finds the file name through the suggested list, so the final and partial paths match the one
    // the screen checks.
    val fileName = SUGGESTED_LOCAL_MODELS.first { it.id == modelId }.fileName
    val finalFile = File(modelsDir, fileName)
    // Data goes into this side file first, so the final name only exists once every byte has been
    // written and renamed.
    val partFile = File(modelsDir, fileName + ".part")
    return try {
        var currentUrl = downloadUrl
        var redirectCount = 0
        val maxRedirects = 8
        var conn: java.net.HttpURLConnection
        var responseCode: Int

        // Redirects are followed by hand so that each hop can be counted
        while (true) {
            // A fresh connection is opened for each hop; with instanceFollowRedirects off, a 3xx
            // reply comes back here and is not followed automatically.
            conn = (java.net.URL(currentUrl).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = false
                // Connecting fails after 20 seconds, and a stalled read fails after 60 seconds;
                // either one ends up in the catch block.
                connectTimeout = 20000
                readTimeout = 60000
                setRequestProperty("User-Agent", "HyperAutoResponder/1.9")
            }

            responseCode = conn.responseCode
            // Anything that is not a 3xx reply leaves the loop and is then checked for success.
            if (responseCode !in 300..399) {
                break
            }

            val newUrl = conn.getHeaderField("Location")
            conn.disconnect()
            // A missing Location header fails. So does a ninth redirect, because by then
            // redirectCount has reached 8.
            if (newUrl.isNullOrBlank() || redirectCount >= maxRedirects) {
                throw Exception("Demasiadas redirecciones ($responseCode)")
            }

            // Resolves the Location against the current URL, so a relative path such as /file
            // keeps the current scheme and host.
            currentUrl = java.net.URL(java.net.URL(currentUrl), newUrl).toString()
            redirectCount++
        }

        // Only 2xx replies continue. Any other code is thrown, caught below, and returns false.
        if (responseCode !in 200..299) {
            conn.disconnect()
            throw Exception("Error HTTP $responseCode")
        }

        // Holds -1 when no Content-Length is sent, and the progress math then reports 0%.
        val total = conn.contentLengthLong
        var downloadedBytes = 0L
        val buffer = ByteArray(32768)

        // use closes both streams even when a read fails or a cancellation is thrown partway
        // through.
        conn.inputStream.use { input ->
            partFile.outputStream().use { output ->
                while (true) {
                    // The cancel flag is checked before every read, so cancelling takes
                    // effect within one 32 KB chunk. The InterruptedException is caught
                    // below, which deletes the partial file and returns false; the
                    // screen then shows "Descarga cancelada".
                    if (isCancelled()) {
                        throw InterruptedException("Descarga cancelada")
                    }
                    val bytesRead = input.read(buffer)
                    // read returns -1 at the end of the stream, which ends the loop.
                    if (bytesRead <= 0) break

                    output.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    // Long arithmetic keeps multi-GB sizes from overflowing. For
                    // example, 80 MB received of 160 MB gives 80 * 100 / 160 = 50%.
                    // coerceIn keeps the value within 0..100 if more bytes arrive than
                    // Content-Length announced. An unknown total reports 0%.
                    val percent = if (total > 0L) (downloadedBytes * 100L / total).toInt().coerceIn(0, 100) else 0
                    onProgress(percent, downloadedBytes, total)
                }
                output.flush()
            }
        }
        conn.disconnect()

        // Removes an older copy first so the rename can take its place.
        if (finalFile.exists()) finalFile.delete()
        // A failed rename is thrown so the catch block removes the partial file and returns false.
        if (!partFile.renameTo(finalFile)) {
            throw Exception("No se pudo guardar el archivo final")
        }

        true
    } catch (e: Exception) {
        // Removing the partial file keeps later downloads from starting next to leftover data.
        if (partFile.exists()) partFile.delete()
        Log.d("HAR", "Descarga de $modelId falló: ${e.message}")
        // The same message also goes to the in-app log, so the user can see it inside the app.
        InAppLogRepository.add("HAR", "Descarga de $modelId falló: ${e.message}")
        false
    }
}
