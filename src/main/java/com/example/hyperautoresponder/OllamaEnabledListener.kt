/*
 * A callable that, when invoked, writes the Ollama enabled flag into shared Compose state and
 * saves it through SettingsRepository, matching a (Boolean) -> Unit callback.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

internal class OllamaEnabledListener(
    private val context: Context,
    private val ollamaEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        ollamaEnabled.value = enabled
        SettingsRepository.setOllamaEnabled(context, enabled)
    }

}
