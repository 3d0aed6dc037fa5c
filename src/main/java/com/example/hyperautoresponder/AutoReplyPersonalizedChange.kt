/*
 * Only sets the personalized switch state; nothing is saved to settings here, unlike the app
 * toggles.
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState

/** Lambda de AutoReplyEditorCard: toggle personalizado. */
internal class AutoReplyPersonalizedChange(
    private val personalizedState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) { personalizedState.value = it }
}
