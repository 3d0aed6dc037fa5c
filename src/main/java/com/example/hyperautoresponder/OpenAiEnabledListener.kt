/*
 * Handles the OpenAI switch: each new value goes into the caller's Compose state, then is saved
 * through SettingsRepository.setOpenAIEnabled.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

internal class OpenAiEnabledListener(
    private val context: Context,
    private val openAiEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        openAiEnabled.value = it
        SettingsRepository.setOpenAIEnabled(context, it)
    }
}
