package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AppsSelectorCard: toggle de WhatsApp. */
internal class AppsWhatsAppToggle(
    private val context: Context,
    private val waState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        waState.value = it
        // Saved right after the state update on every toggle, with no confirmation step.
        SettingsRepository.setWhatsAppEnabled(context, it)
    }
}
