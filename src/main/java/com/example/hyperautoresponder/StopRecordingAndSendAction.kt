package com.example.hyperautoresponder

internal object StopRecordingAndSendAction : () -> Unit {
  /**
   * Calling this has no effect and returns immediately.
   */
  override fun invoke() {
  }
}
