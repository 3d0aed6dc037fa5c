/*
 * Ends the active call and appends the result's error text as a new entry, falling back to a fixed
 * Spanish notice when the error is null.
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.ServerAuthRepository
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.addCallResultErrorMessage(
    result: ServerAuthRepository.CallResult,
    isCallActive: MutableState<Boolean>,
    messages: MutableState<List<Message>>
) {
    isCallActive.value = false
    messages.value = messages.value + Message("Error: ${result.error ?: "No se recibió respuesta"}", false)
}
