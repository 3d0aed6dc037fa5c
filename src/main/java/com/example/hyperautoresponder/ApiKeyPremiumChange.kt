package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository

/** Lambda de ApiKeyConfigCard: API Key premium. */
internal class ApiKeyPremiumChange(
    private val context: Context,
    private val externalKeyState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        externalKeyState.value = it
        // Written on every edit after the state update; the key format is not checked here.
        SettingsRepository.setPremiumApiKey(context, it)
    }
}
