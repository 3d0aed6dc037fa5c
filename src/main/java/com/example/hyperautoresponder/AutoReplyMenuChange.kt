package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState

/** Lambda de AutoReplyEditorCard: toggle de menu. */
internal class AutoReplyMenuChange(
    private val menuState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    /**
     * State only; the menu flag is not persisted from here.
     */
    override fun invoke(it: Boolean) { menuState.value = it }
}
