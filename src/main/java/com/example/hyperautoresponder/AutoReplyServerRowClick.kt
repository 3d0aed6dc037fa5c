package com.example.hyperautoresponder

/** Lambda de AutoReplyEditorCard: no-op. */
internal object AutoReplyServerRowClick : Function0<Unit> {
    /**
     * No-op; shared as a singleton since nothing is captured.
     */
    override fun invoke() {}
}
