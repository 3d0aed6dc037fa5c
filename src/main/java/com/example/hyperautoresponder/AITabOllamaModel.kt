/*
 * Updates the model name state and saves the same value in settings on every change, state first
 * and then storage.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AITabContent: modelo Ollama. */
internal class AITabOllamaModel(
    private val ctx: Context,
    private val modelState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(v: String) {
        modelState.value = v
        SettingsRepository.setOllamaModel(ctx, v)
    }
}
