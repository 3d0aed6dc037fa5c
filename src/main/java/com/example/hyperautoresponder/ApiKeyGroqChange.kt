/*
 * Mirrors each edit of the Groq key into its field state and then into settings, so the stored key
 * follows every keystroke without validation.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de ApiKeyConfigCard: API Key de Groq. */
internal class ApiKeyGroqChange(
    private val context: Context,
    private val groqKeyState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        groqKeyState.value = it
        SettingsRepository.setGroqApiKey(context, it)
    }
}
