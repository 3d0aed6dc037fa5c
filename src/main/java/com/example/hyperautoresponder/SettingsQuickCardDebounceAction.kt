package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState

// Passes the locally edited debounce value to the callback.
private class SettingsQuickCardDebounceAction(
    private val onDebounce: (Int) -> Unit,
    private val localDebounce: MutableState<Int>
) : () -> Unit {
    override operator fun invoke() {
        // Read on each invoke, so the callback always gets the latest edit.
        onDebounce(localDebounce.value)
    }
}
