/*
 * After ten seconds, stops recording and sends it if recording is still running; otherwise does
 * nothing.
 */
package com.example.hyperautoresponder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun stopRecordingAfterDelay(
    isRecording: MutableState<Boolean>,
    stopRecordingAndSendAction: Ref.ObjectRef<() -> Unit>
) {
    delay(10000)
    if (isRecording.value) {
        stopRecordingAndSend(stopRecordingAndSendAction)
    }
}
