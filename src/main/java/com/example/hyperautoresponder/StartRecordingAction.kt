/*
 * Holds an empty recording action and a helper invoking a referenced function.
 */
package com.example.hyperautoresponder

import kotlin.jvm.internal.Ref

internal object StartRecordingAction : () -> Unit {
  override fun invoke() {
  }
}

internal fun startRecording(action: Ref.ObjectRef<() -> Unit>) = action.element()
