package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState

/** Lambda de AITabContent: prompt de prueba de generacion. */
internal class AITabPromptChange(
    private val genPromptState: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Only the state changes; the test prompt is never persisted.
     */
    override fun invoke(v: String) { genPromptState.value = v }
}
