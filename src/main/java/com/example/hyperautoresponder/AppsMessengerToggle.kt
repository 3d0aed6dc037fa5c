package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AppsSelectorCard: toggle de Messenger. */
internal class AppsMessengerToggle(
    private val context: Context,
    private val msState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        msState.value = it
        // The Messenger setting is written immediately on every change, after the state update.
        SettingsRepository.setMessengerEnabled(context, it)
    }
}
