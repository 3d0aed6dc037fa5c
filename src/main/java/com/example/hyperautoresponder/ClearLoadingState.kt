/*
 * Switches the loading flag off and changes no other state.
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.clearLoadingState(isLoading: MutableState<Boolean>) {
    isLoading.value = false
}
