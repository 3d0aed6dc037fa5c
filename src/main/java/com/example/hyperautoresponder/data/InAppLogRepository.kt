/*
 * Keeps at most 300 timestamped log lines in memory, each formatted as "time [tag] msg". All three
 * methods synchronize on the object, which also guards the shared SimpleDateFormat.
 */
package com.example.hyperautoresponder.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object InAppLogRepository {
    private const val MAX_LINES = 300
    private val buffer = ArrayList<String>(MAX_LINES)
    private val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun add(tag: String, msg: String) {
        val ts = sdf.format(Date())
        buffer.add("$ts [$tag] $msg")
        // Lines are trimmed from the front, oldest first; since each add grows the list by one,
        // this removes one line per call.
        if (buffer.size > MAX_LINES) {
            val toTrim = buffer.size - MAX_LINES
            repeat(toTrim) { if (buffer.isNotEmpty()) buffer.removeAt(0) }
        }
    }

    @Synchronized
    fun getAll(): String = buffer.joinToString("\n")

    @Synchronized
    fun clear() { buffer.clear() }
}
