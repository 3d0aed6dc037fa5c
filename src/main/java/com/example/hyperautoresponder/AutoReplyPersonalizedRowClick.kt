package com.example.hyperautoresponder

/** Lambda de AutoReplyEditorCard: no-op. */
internal object AutoReplyPersonalizedRowClick : Function0<Unit> {
    /**
     * Does nothing; an object because it captures no state.
     */
    override fun invoke() {}
}
