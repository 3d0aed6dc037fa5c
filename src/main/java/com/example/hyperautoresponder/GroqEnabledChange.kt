/*
 * Callback for the Groq switch that stores the new on/off value in the shared Compose state, then
 * saves it through SettingsRepository.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

class GroqEnabledChange(private val context: Context, private val groqEnabled: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        groqEnabled.value = v
        SettingsRepository.setGroqEnabled(context, v)
    }
}
