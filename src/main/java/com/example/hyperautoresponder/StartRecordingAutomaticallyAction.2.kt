package com.example.hyperautoresponder

internal object StartRecordingAutomaticallyAction : () -> Unit {
  /**
   * Calling this has no effect and returns immediately.
   */
  override fun invoke() {
  }
}
