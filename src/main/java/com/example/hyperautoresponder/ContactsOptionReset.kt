package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState

/** Lambda de ContactsConfigCard: selecciona la opcion 0 de contactos. */
internal class ContactsOptionReset(
    private val optionState: MutableState<Int>,
) : Function0<Unit> {
    /**
     * Always selects option index 0, whatever the current selection is.
     */
    override fun invoke() { optionState.value = 0 }
}
