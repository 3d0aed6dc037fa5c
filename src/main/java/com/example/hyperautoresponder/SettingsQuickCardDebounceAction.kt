/*
 * Shows a card with two numeric fields, the wait between replies and the reply delay. Each field
 * edits its own local Compose state, and nothing reaches the caller until that field's save button
 * is clicked and passes the current value to its callback.
 */
package com.example.hyperautoresponder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Passes the locally edited debounce value to the callback.
private class SettingsQuickCardDebounceAction(
    private val onDebounce: (Int) -> Unit,
    private val localDebounce: MutableState<Int>
) : () -> Unit {
    /**
     * Reads the state at click time, so the callback gets whatever was last typed, not the value
     * present when the action was built.
     */
    override operator fun invoke() {
        onDebounce(localDebounce.value)
    }
}

/** Espera entre respuestas (debounce) y retardo de respuesta, en segundos; cada uno se guarda con su botón. */
@Composable
fun SettingsQuickCard(debounce: Int, delay: Int, onDebounce: (Int) -> Unit, onDelay: (Int) -> Unit) {
    // remember has no keys, so a later change to the debounce or delay parameter does not reset
    // the fields after the first composition.
    val localDebounce = remember { mutableStateOf(debounce) }
    val localDelay = remember { mutableStateOf(delay) }
    val num = KeyboardOptions(keyboardType = KeyboardType.Number)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Empty or non-numeric text is stored as 0, so clearing the field shows "0" and "12a"
            // also becomes 0.
            OutlinedTextField("${localDebounce.value}", { localDebounce.value = it.toIntOrNull() ?: 0 }, Modifier.fillMaxWidth(),
                label = { Text("Espera entre respuestas (s)") }, singleLine = true, keyboardOptions = num)
            Button(onClick = SettingsQuickCardDebounceAction(onDebounce, localDebounce)) { Text("Guardar espera") }
            OutlinedTextField("${localDelay.value}", { localDelay.value = it.toIntOrNull() ?: 0 }, Modifier.fillMaxWidth(),
                label = { Text("Retardo de respuesta (s)") }, singleLine = true, keyboardOptions = num)
            // Reads localDelay when clicked, like the debounce action, so it sends the latest
            // edited delay.
            Button(onClick = { onDelay(localDelay.value) }) { Text("Guardar retardo") }
        }
    }
}
