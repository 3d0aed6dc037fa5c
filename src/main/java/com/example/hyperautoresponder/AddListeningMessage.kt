/*
 * Marks audio playback as active and appends an "Escuchando respuesta..." status entry to the
 * message list.
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.addListeningMessage(
    isPlayingAudio: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    isPlayingAudio.value = true
    messages.value = messages.value + Message("Escuchando respuesta...", false)
}
