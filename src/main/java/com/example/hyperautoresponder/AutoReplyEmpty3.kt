package com.example.hyperautoresponder

/** Lambda de AutoReplyEditorCard: no-op. */
internal object AutoReplyEmpty3 : Function0<Unit> {
    /**
     * No-op; shared as a singleton since nothing is captured.
     */
    override fun invoke() {}
}
