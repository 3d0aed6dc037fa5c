package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de AITabContent: toggle de ollamaEnabled. */
internal class AITabOllamaToggle(
    private val ctx: Context,
    private val ollamaEnabledState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        ollamaEnabledState.value = it
        // Saved on every toggle, right after the state update, so the stored flag tracks each switch
        // change.
        SettingsRepository.setOllamaEnabled(ctx, it)
    }
}
