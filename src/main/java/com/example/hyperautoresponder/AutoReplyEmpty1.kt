package com.example.hyperautoresponder

/** Lambda de AutoReplyEditorCard: no-op. */
internal object AutoReplyEmpty1 : Function0<Unit> {
    /**
     * Does nothing; an object because it captures no state.
     */
    override fun invoke() {}
}
