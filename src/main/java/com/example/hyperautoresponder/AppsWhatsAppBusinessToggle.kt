/*
 * Sets the WhatsApp Business switch state and persists the same flag in settings on every toggle,
 * in that order, with no confirmation step.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AppsSelectorCard: toggle de WhatsApp Business. */
internal class AppsWhatsAppBusinessToggle(
    private val context: Context,
    private val wabState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        wabState.value = it
        SettingsRepository.setWhatsAppBusinessEnabled(context, it)
    }
}
