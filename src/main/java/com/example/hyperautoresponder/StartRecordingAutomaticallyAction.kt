package com.example.hyperautoresponder

import kotlin.jvm.internal.Ref

/**
 * Holds the ref itself, so each call receives the shared holder, not a snapshot.
 */
private class StartRecordingAutomaticallyAction(
    private val startRecordingAutomaticallyAction: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        startRecordingAutomatically(startRecordingAutomaticallyAction)
    }
}
