/*
 * Updates the server URL field state and stores the same text in settings on each edit, as typed,
 * with no checks here.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AITabContent: server URL de Ollama. */
internal class AITabOllamaUrl(
    private val ctx: Context,
    private val serverState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        serverState.value = v
        SettingsRepository.setOllamaBaseUrl(ctx, v)
    }
}
