/*
 * Ends the active call and appends the exception's message, prefixed with "Error:", as a new
 * entry; a null message shows as the text "null".
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.addCallExceptionMessage(
    e: Exception,
    isCallActive: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    isCallActive.value = false
    messages.value = messages.value + Message("Error: ${e.message}", false)
}
