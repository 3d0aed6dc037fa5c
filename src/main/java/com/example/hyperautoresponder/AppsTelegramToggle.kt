package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AppsSelectorCard: toggle de Telegram. */
internal class AppsTelegramToggle(
    private val context: Context,
    private val tgState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        tgState.value = it
        // The Telegram flag is persisted on each toggle, after the state update.
        SettingsRepository.setTelegramEnabled(context, it)
    }
}
