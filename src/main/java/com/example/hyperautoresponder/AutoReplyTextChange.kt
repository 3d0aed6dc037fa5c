package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState

/** Lambda de AutoReplyEditorCard: cambio de texto de respuesta. */
internal class AutoReplyTextChange(
    private val textState: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Only the state changes; the reply text is not saved here.
     */
    override fun invoke(it: String) { textState.value = it }
}
