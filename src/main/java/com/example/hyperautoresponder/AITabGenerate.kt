/*
 * Shows a waiting status, then generates a reply from the current prompt on a worker thread and
 * shows the returned text as the status.
 */
package com.example.hyperautoresponder

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.OllamaRepository

/** Lambda de AITabContent: genera una respuesta con Ollama a partir del prompt. */
internal class AITabGenerate(
    private val genStatusState: MutableState<String>,
    private val ctx: Context,
    private val genPromptState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        genStatusState.value = "Generando respuesta (esperando a Ollama)..."
        val main = Handler(Looper.getMainLooper())
        Thread {
            val r = OllamaRepository.generateDetailed(ctx, genPromptState.value)
            // The result is posted back to the main looper so the state is written on the UI
            // thread.
            main.post { genStatusState.value = r }
        }.start()
    }
}
