/*
 * Handles edits to the OpenAI key field: each new text goes into the caller's Compose state, then
 * is saved with SettingsRepository.setPremiumApiKey.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

internal class OpenAiKeyListener(
    private val context: Context,
    private val openAiKey: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        openAiKey.value = it
        SettingsRepository.setPremiumApiKey(context, it)
    }
}
