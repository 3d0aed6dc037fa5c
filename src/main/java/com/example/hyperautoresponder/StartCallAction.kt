/*
 * Starts an in-app call as a zero-argument callable: invoking it launches a coroutine on the given
 * scope, sets loading, posts a connecting message on the main thread, and asks the server
 * repository to place the call with the chosen personality. If audio comes back, a listening
 * message is posted and the audio is played, with a completion callback tied to the shared
 * recording reference. If no audio comes back, a result or error message is posted instead. Any
 * exception marks the call inactive and appends the error text, and loading is cleared on every
 * path.
 */
package com.example.hyperautoresponder

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.ServerAuthRepository
import com.example.hyperautoresponder.data.makePhoneCallFromApp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StartCallAction(
  private val scope: CoroutineScope,
  private val context: Context,
  private val personality: String,
  private val isLoading: MutableState<Boolean>,
  private val messages: MutableState<List<Message>>,
  private val isPlayingAudio: MutableState<Boolean>,
  private val startRecordingAutomaticallyAction: Ref.ObjectRef<() -> Unit>,
  private val isCallActive: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    scope.launch {
        try {
          isLoading.value = true

          // Update UI to show call started
          withContext(Dispatchers.Main) {
            addConnectingMessage(messages)
          }

          val result = ServerAuthRepository.makePhoneCallFromApp(
            context,
            "Llamada iniciada",
            personality
          )

          // A null or empty audio string both take the else branch.
          if (result.audioBase64?.isNotEmpty() == true) {
            // Update UI to show audio is playing
            withContext(Dispatchers.Main) {
              addListeningMessage(isPlayingAudio, messages)
            }

            // Play the audio; its completion callback starts recording automatically
            playAudioFromBase64WithCallback(
              context,
              result.audioBase64,
              StartRecordingAfterAudio(startRecordingAutomaticallyAction)
            )
          } else {
            // If no audio, show the result immediately
            withContext(Dispatchers.Main) {
              addCallResultErrorMessage(result, isCallActive, messages)
            }
          }
        } catch (e: Exception) {
          withContext(Dispatchers.Main) {
            isCallActive.value = false
            messages.value = messages.value + Message("Error: ${e.message}", false)
          }
        } finally {
          // Runs after the success path and the error path alike.
          withContext(Dispatchers.Main) {
            clearLoadingState(isLoading)
          }
        }
      }
  }
}
