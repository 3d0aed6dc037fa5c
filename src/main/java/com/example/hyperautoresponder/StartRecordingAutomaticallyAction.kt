/*
 * Runs whichever lambda a shared reference holds, so the recording-start action can be replaced
 * after the callback exists.
 */
package com.example.hyperautoresponder

import kotlin.jvm.internal.Ref

internal class StartRecordingAfterAudio(
    private val startRecordingAutomaticallyAction: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        startRecordingAutomatically(startRecordingAutomaticallyAction)
    }
}

/**
 * Invoking it has no effect.
 */
internal object StartRecordingAutomaticallyAction : () -> Unit {
  override fun invoke() {
  }
}

/**
 * Reads the element when called, not when the callback is built.
 */
internal fun startRecordingAutomatically(action: Ref.ObjectRef<() -> Unit>) = action.element()
