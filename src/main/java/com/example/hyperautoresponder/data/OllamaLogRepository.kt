/*
 * Records question-and-answer pairs in memory and exports them as CSV. add stamps each entry with
 * System.currentTimeMillis(). toCsv writes the raw milliseconds plus a formatted date-time and
 * quotes any field that holds a comma, quote or line break.
 */
package com.example.hyperautoresponder.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object OllamaLogRepository {

    data class Entry(
        val timestamp: Long,
        val question: String,
        val answer: String
    )

    private val list = CopyOnWriteArrayList<Entry>()

    fun add(question: String, answer: String) {
        list.add(
            Entry(
                timestamp = System.currentTimeMillis(),
                question = question,
                answer = answer
            )
        )
    }

    fun clear() {
        list.clear()
    }

    fun size(): Int = list.size

    fun toCsv(includeHeader: Boolean = true): String = buildString {
        if (includeHeader) {
            append("timestamp,datetime,question,answer\n")
        }
        // Uses the device's default time zone. A new formatter is built per call because
        // SimpleDateFormat instances are not meant to be shared across threads.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Iterating a CopyOnWriteArrayList walks a snapshot, so entries added during export are
        // not included.
        list.forEach { e ->
            val dt = fmt.format(Date(e.timestamp))
            append(e.timestamp).append(',')
                .append(escape(dt)).append(',')
                .append(escape(e.question)).append(',')
                .append(escape(e.answer)).append('\n')
        }
    }

    private fun escape(s: String): String {
        // Example: say "hi", ok becomes "say ""hi"", ok".
        val needs = s.contains(',') || s.contains('"') || s.contains('\n') || s.contains('\r')
        if (!needs) return s
        return "\"" + s.replace("\"", "\"\"") + "\""
    }
}
