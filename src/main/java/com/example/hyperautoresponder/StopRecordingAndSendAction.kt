/*
 * Holds an empty stop-and-send action and a helper invoking a referenced function.
 */
package com.example.hyperautoresponder

import kotlin.jvm.internal.Ref

internal object StopRecordingAndSendAction : () -> Unit {
  override fun invoke() {
  }
}

internal fun stopRecordingAndSend(action: Ref.ObjectRef<() -> Unit>) = action.element()
