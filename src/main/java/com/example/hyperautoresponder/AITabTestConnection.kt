/*
 * Saves the server URL and model, then tests the connection on a worker thread and shows the
 * result or an error in the test status.
 */
package com.example.hyperautoresponder

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.OllamaRepository
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AITabContent: test de conexion contra Ollama. */
internal class AITabTestConnection(
    private val ctx: Context,
    private val serverState: MutableState<String>,
    private val modelState: MutableState<String>,
    private val testStatusState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Both are saved first, because testTags gets only the context and not the field values.
        SettingsRepository.setOllamaBaseUrl(ctx, serverState.value)
        SettingsRepository.setOllamaModel(ctx, modelState.value)
        testStatusState.value = "Probando conexion a Ollama..."
        val main = Handler(Looper.getMainLooper())
        Thread {
            // Any Exception turns into an ERROR text with its message, so the waiting status is
            // still replaced.
            val r = try { OllamaRepository.testTags(ctx) } catch (e: Exception) { "ERROR: ${e.message}" }
            main.post { testStatusState.value = r }
        }.start()
    }
}
