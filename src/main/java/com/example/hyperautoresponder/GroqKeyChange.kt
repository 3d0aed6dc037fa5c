/*
 * Text-field callback that copies each edit into the shared key state, then saves that same value
 * through SettingsRepository.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

class GroqKeyChange(private val context: Context, private val groqKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        groqKey.value = v
        SettingsRepository.setGroqApiKey(context, v)
    }
}
