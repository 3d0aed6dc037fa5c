package com.example.hyperautoresponder

/** Lambda de AutoReplyEditorCard: no-op. */
internal object AutoReplyMenuRowClick : Function0<Unit> {
    /**
     * Empty body, so calling it changes no state or settings.
     */
    override fun invoke() {}
}
