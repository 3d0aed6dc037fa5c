package com.example.hyperautoresponder.data

/**
 * The timestamp is preformatted text (yyyy-MM-dd HH:mm:ss), not an epoch value.
 */
data class AILogEntry(
    val timestamp: String,
    val question: String,
    val answer: String,
    val source: String // e.g. "AI" or "Imported"
)
