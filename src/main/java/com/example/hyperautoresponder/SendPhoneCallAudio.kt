/*
 * Sends a recorded audio file with a personality string through ServerAuthRepository and reports
 * the outcome through the shared Compose state holders. The finally block clears isLoading and
 * deletes the file on every exit, cancellation included.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.ServerAuthRepository
import com.example.hyperautoresponder.data.makePhoneCallFromAppWithAudio
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Sends the recording, then either plays the reply or shows an error. In every path but
 * cancellation (the screen is gone) recording is restarted.
 */
internal suspend fun sendPhoneCallAudio(
    context: Context,
    audioFile: File,
    personalidad: String,
    isPlayingAudio: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    startRecordingAutomaticallyAction: Ref.ObjectRef<() -> Unit>,
    isLoading: MutableState<Boolean>
) {
    try {
        val response = ServerAuthRepository.makePhoneCallFromAppWithAudio(
            context,
            audioFile,
            personalidad
        )
        // A null or empty audio payload counts as failure: the server's error text is shown, or a
        // fallback message when that error is null.
        if (response.audioBase64.isNullOrEmpty()) {
            messages.value = messages.value + Message(
                "Error: ${response.error ?: "No se recibió respuesta"}",
                false
            )
            startRecordingAutomatically(startRecordingAutomaticallyAction)
        } else {
            isPlayingAudio.value = true
            messages.value = messages.value + Message("Escuchando respuesta...", false)
            // Here recording restarts only from the playback callback, not right away;
            // isPlayingAudio is set but never cleared in this function.
            playAudioFromBase64WithCallback(context, response.audioBase64) {
                startRecordingAutomatically(startRecordingAutomaticallyAction)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it skips the error message and restart below, while finally
        // still runs.
        throw e
    } catch (e: Exception) {
        messages.value = messages.value + Message("Error: ${e.message}", false)
        startRecordingAutomatically(startRecordingAutomaticallyAction)
    } finally {
        isLoading.value = false
        try {
            // Any exception from deletion is swallowed, and a false return from delete is ignored.
            audioFile.delete()
        } catch (e: Exception) {
        }
    }
}
