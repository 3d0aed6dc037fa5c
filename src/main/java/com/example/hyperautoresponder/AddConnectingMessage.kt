/*
 * Appends a "Conectando..." status entry to the message list and changes no call flags.
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.addConnectingMessage(messages: MutableState<List<Message>>) {
    messages.value = messages.value + Message("Conectando...", false)
}
