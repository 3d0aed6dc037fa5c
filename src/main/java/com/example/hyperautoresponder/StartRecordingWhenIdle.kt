/*
 * Waits half a second, then on the main thread starts recording only if the call is active and
 * nothing is already recording, playing or loading.
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun startRecordingWhenIdle(
    isCallActive: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    isPlayingAudio: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    startRecordingAction: Ref.ObjectRef<() -> Unit>
) {
    delay(500)
    withContext(Dispatchers.Main) {
        // The states are read after the delay, so changes made during the wait still block the
        // start.
        if (isCallActive.value && !isRecording.value && !isPlayingAudio.value && !isLoading.value) {
            startRecording(startRecordingAction)
        }
    }
}
