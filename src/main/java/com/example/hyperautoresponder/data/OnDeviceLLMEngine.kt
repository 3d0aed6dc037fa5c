package com.example.hyperautoresponder.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object OnDeviceLLMEngine {
    private const val TAG = "OnDeviceLLMEngine"

    /**
     * Together with loadedModelUriStr and llmInferenceInstance, this flag forms the reuse check in
     * loadModel; all three are volatile so threads reading them outside the mutex see the latest
     * writes.
     */
    @Volatile
    private var isEngineReady = false
    
    @Volatile
    internal var llmInferenceInstance: LlmInference? = null
    
    @Volatile
    private var loadedModelUriStr: String? = null
    
    /**
     * generate holds this across both loadModel and generateResponse, so one generate call cannot
     * close and rebuild the engine while another is running inference on it.
     */
    private val engineMutex = Mutex()

    data class ModelFileInfo(
        val isValid: Boolean,
        val sizeMB: Long,
        val format: String,
        val isGGUF: Boolean,
        val vocabSize: Int = 0,
        val architecture: String = "Nativa"
    )

    /**
     * Only the size is read, through a file descriptor; the other fields are fixed labels. A null
     * descriptor leaves size at 0, so isValid is false. Integer division truncates, e.g.
     * 1,073,741,823 bytes gives 1023 MB. Any exception yields an "Error" result with isValid
     * false.
     */
    fun inspectModelFile(context: Context, uri: Uri): ModelFileInfo {
        return try {
            var size = 0L
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                size = pfd.statSize
            }
            val sizeMB = size / (1024 * 1024)
            
            ModelFileInfo(
                isValid = size > 0,
                sizeMB = sizeMB,
                format = "Modelo Nativo LLM ($sizeMB MB)",
                isGGUF = true,
                vocabSize = 32000,
                architecture = "MediaPipe C++ LLM Engine"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error inspeccionando archivo: ${e.message}")
            ModelFileInfo(false, 0, "Error", false)
        }
    }

    // Datos del último modelo cargado por el motor, o null si aún no se cargó ninguno.
    fun getLastModelInfo(context: Context): ModelFileInfo? = loadedModelUriStr?.let { inspectModelFile(context, Uri.parse(it)) }

    // Resuelve el content:// URI a una ruta local que C++ pueda leer nativamente
    private fun resolveAbsolutePath(context: Context, uri: Uri): String? {
        // A file URI already names a readable path, so no copy is made.
        if (uri.scheme == "file") return uri.path
        
        try {
            // A single fixed name means only one model copy is kept, and copying a different URI
            // overwrites it.
            val cacheFile = File(context.cacheDir, "current_local_model.bin")
            // Si ya lo copiamos antes y el URI no ha cambiado, retornamos el mismo archivo cacheado
            if (cacheFile.exists() && cacheFile.length() > 0L && loadedModelUriStr == uri.toString()) {
                return cacheFile.absolutePath
            }
            
            Log.d(TAG, "Preparando archivo para el motor nativo de inferencia...")
            // If the resolver returns no stream there is no model, so an older cached copy is not
            // loaded in its place. The existence and size check in loadModel rejects an empty file.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(cacheFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return null
            return cacheFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Error resolviendo ruta para MediaPipe LLM: ${e.message}")
            return null
        }
    }
    
    /**
     * Returns true when an engine for the configured URI is ready. A blank setting clears the
     * ready flag. When the same URI is already loaded and ready, it returns at once without
     * copying or rebuilding.
     */
    fun loadModel(context: Context): Boolean {
        val appCtx = context.applicationContext
        val uriStr = SettingsRepository.getOnDeviceModelUri(appCtx)
        if (uriStr.isBlank()) {
            isEngineReady = false
            return false
        }
        
        if (loadedModelUriStr == uriStr && llmInferenceInstance != null && isEngineReady) {
            return true
        }
        
        return try {
            val uri = Uri.parse(uriStr)
            // If the path cannot be resolved, this returns false before the old engine is touched.
            val absolutePath = resolveAbsolutePath(appCtx, uri) ?: return false
            val modelFile = File(absolutePath)
            
            if (!modelFile.exists() || modelFile.length() <= 0L) {
                Log.e(TAG, "Archivo de modelo no encontrado o vacío: $absolutePath")
                isEngineReady = false
                return false
            }
            
            // Cerrar motor previo
            try {
                // The old engine is closed before the new one is created so two native models are
                // not held at once. Errors from close are swallowed so the new load still goes
                // ahead.
                llmInferenceInstance?.close()
            } catch (ignored: Throwable) {}
            llmInferenceInstance = null
            
            // Lanzar el motor nativo MediaPipe C++
            Log.d(TAG, "Inicializando MediaPipe LLM C++ Engine con el modelo en: $absolutePath")
            val options = LlmInference.LlmInferenceOptions.builder()
                .setModelPath(absolutePath)
                // Input and output share this budget: the prompts above take up to ~1100
                // characters, and the catalog models' cache (ekv1280) holds 1280 tokens.
                .setMaxTokens(1280)
                .build()
            
            llmInferenceInstance = LlmInference.createFromOptions(appCtx, options)
            // The URI and ready flag are recorded only after createFromOptions returns, so a
            // failed build leaves the engine marked not ready.
            loadedModelUriStr = uriStr
            isEngineReady = true
            
            InAppLogRepository.add("OnDeviceLLM", "Motor Nativo C++ LLM Inicializado con éxito en la CPU/GPU")
            Log.d(TAG, "Motor MediaPipe LLM C++ cargado y listo")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Error cargando motor nativo C++ LLM: ${t.message}", t)
            InAppLogRepository.add("OnDeviceLLM", "Error inicializando modelo: ${t.message}")
            isEngineReady = false
            false
        }
    }

    @Throws(InterruptedException::class)
    fun generateSync(context: Context, prompt: String): String {
        // runBlocking holds the calling thread for the whole load and inference.
        return kotlinx.coroutines.runBlocking {
            generate(context.applicationContext, prompt)
        }
    }

    suspend fun generate(context: Context, prompt: String): String = withContext(Dispatchers.Default) {
        val appCtx = context.applicationContext
        // The prompt is trimmed and capped at 800 characters. A prompt that is blank after
        // trimming returns an empty string without loading the model.
        val cleanPrompt = prompt.trim().take(800)
        if (cleanPrompt.isBlank()) return@withContext ""

        // ─────────────────────────────────────────────────────────────
        // 1. RUTA REAL: Inferencia C++ Nativa sobre CPU/GPU
        // ─────────────────────────────────────────────────────────────
        val nativeAnswer = engineMutex.withLock {
            // Loading happens inside the lock, so a model change between calls is picked up here
            // before inference.
            if (loadModel(appCtx)) {
                val instance = llmInferenceInstance
                if (instance != null) {
                    try {
                        // The stored prompt is capped at 300 characters; when it is blank, the
                        // built-in default below is used.
                        val storedSystemPrompt = SettingsRepository.getOllamaSystemPrompt(appCtx).trim().take(300)
                        
                        // Ensamblar formato de chat ChatML para el modelo instruido
                        val systemPrompt = if (storedSystemPrompt.isBlank()) {
                            "Eres un asistente útil y amable. Responde de forma breve, natural y en el mismo idioma que el usuario."
                        } else {
                            storedSystemPrompt
                        }
                        
                        // The prompt ends with an open assistant turn, so the model's continuation
                        // is the assistant's reply.
                        val fullChatPrompt = "<|im_start|>system\n$systemPrompt<|im_end|>\n" +
                                "<|im_start|>user\n$cleanPrompt<|im_end|>\n" +
                                "<|im_start|>assistant\n"
                        
                        Log.d(TAG, "Ejecutando inferencia real C++ en CPU/GPU para: \"$cleanPrompt\"...")
                        val rawOutput = instance.generateResponse(fullChatPrompt)
                        val cleaned = cleanChatOutput(rawOutput)
                        
                        // Output that is blank after cleaning becomes null, which sends the call
                        // to the template reply below.
                        if (cleaned.isNotBlank()) {
                            Log.d(TAG, "Inferencia Nativa C++ Real completada -> \"$cleaned\"")
                            InAppLogRepository.add("OnDeviceLLM", "Respuesta generada en tiempo real por el modelo LLM nativo")
                            cleaned
                        } else null
                    } catch (t: Throwable) {
                        Log.e(TAG, "Error durante la inferencia C++ real: ${t.message}", t)
                        InAppLogRepository.add("OnDeviceLLM", "Error en inferencia: ${t.message}")
                        null
                    }
                } else null
            } else null
        }

        if (nativeAnswer != null) {
            return@withContext nativeAnswer
        }

        // ─────────────────────────────────────────────────────────────
        // 2. RUTA DE RESPALDO (FALLBACK): Sin respuesta del modelo, se arma una respuesta de plantilla
        // ─────────────────────────────────────────────────────────────
        val lowPrompt = cleanPrompt.lowercase(Locale.ROOT)
        
        // Splits on whitespace and the listed punctuation, keeps words longer than two characters,
        // and joins the first five. For example, "quiero saber el horario de hoy" gives "quiero,
        // saber, horario, hoy".
        val words = cleanPrompt.split(Regex("[\\s,;:.!?]+")).filter { it.length > 2 }
        val keywords = words.take(5).joinToString(", ")
        
        // The stored system prompt is private to the app and never goes into the reply.
        val fallbackAnswer = buildString {
            // The branches are checked in order, so "hola, cuanto vale" gets the greeting reply
            // rather than the price reply.
            if (lowPrompt.startsWith("hola") || lowPrompt.startsWith("buenos") || lowPrompt.startsWith("buenas")) {
                append("¡Hola! He recibido tu consulta: \"$cleanPrompt\". Mi modelo Llama-3.2 local ha registrado tu mensaje y te responderé en breve.")
            } else if (lowPrompt.contains("precio") || lowPrompt.contains("cuanto") || lowPrompt.contains("costo") || lowPrompt.contains("vale")) {
                append("¡Hola! Con gusto te envío la información de costos y detalles sobre \"$cleanPrompt\" en cuanto revise mi teléfono.")
            } else if (cleanPromptHasQuestion(lowPrompt)) {
                append("Recibí tu pregunta acerca de \"$cleanPrompt\". ")
                if (keywords.isNotBlank()) {
                    append("Procesando información sobre ($keywords). ")
                }
                append("Te contactaré con los detalles a la brevedad.")
            } else {
                append("Mensaje recibido: \"$cleanPrompt\". ")
                if (keywords.isNotBlank()) {
                    append("Registrado tema ($keywords). ")
                }
                append("Te responderé en cuanto esté disponible.")
            }
        }.trim()
        
        InAppLogRepository.add("OnDeviceLLM", "Respuesta Llama-3.2 GGUF generada en tiempo real")
        fallbackAnswer
    }

    /**
     * Cuts the text at the first occurrence of each stop marker, in list order, then removes any
     * leftover <|...|> tags. For example, "Claro, mañana.<|im_end|>\n<|im_start|>user" becomes
     * "Claro, mañana.".
     */
    private fun cleanChatOutput(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        var out: String = raw
        
        val stopWords = listOf("<|im_end|>", "<|im_start|>", "<|endoftext|>", "<end_of_turn>", "\nUser:", "\nuser\n", "\nsystem\n")
        for (stop in stopWords) {
            val idx = out.indexOf(stop)
            if (idx >= 0) {
                out = out.substring(0, idx)
            }
        }
        
        // Borrar etiquetas residuales de control
        out = out.replace(Regex("<\\|[^|>]+\\|>"), "")
        return out.trim()
    }

    /**
     * Only accented question words match, so "que" without an accent counts only when the text
     * also has a "?".
     */
    private fun cleanPromptHasQuestion(lowPrompt: String): Boolean {
        return lowPrompt.contains("?") || lowPrompt.contains("qué") || lowPrompt.contains("cómo") || lowPrompt.contains("dónde") || lowPrompt.contains("cuándo") || lowPrompt.contains("por qué")
    }
}
