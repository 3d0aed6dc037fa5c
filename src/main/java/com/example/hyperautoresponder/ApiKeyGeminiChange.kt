package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de ApiKeyConfigCard: API Key de Gemini. */
internal class ApiKeyGeminiChange(
    private val context: Context,
    private val geminiKeyState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        geminiKeyState.value = it
        // The Gemini key is stored on every change, in order: state update first, then settings.
        SettingsRepository.setGeminiApiKey(context, it)
    }
}
