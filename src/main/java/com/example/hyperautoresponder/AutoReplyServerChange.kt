package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState

/** Lambda de AutoReplyEditorCard: toggle de server. */
internal class AutoReplyServerChange(
    private val serverState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    /**
     * State only; this server flag is not saved to settings.
     */
    override fun invoke(it: Boolean) { serverState.value = it }
}
