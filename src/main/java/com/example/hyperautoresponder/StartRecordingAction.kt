package com.example.hyperautoresponder

internal object StartRecordingAction : () -> Unit {
  /**
   * Calling this has no effect and returns immediately.
   */
  override fun invoke() {
  }
}
