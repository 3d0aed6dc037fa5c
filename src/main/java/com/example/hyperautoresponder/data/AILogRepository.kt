/*
 * Keeps a question and answer log as one JSON array string in private SharedPreferences, appending
 * entries with a local timestamp and capping the array at MAX_LOGS. Every read parses the whole
 * string again, so getLogsCount and exportToCsv each pay for a full getLogs parse. CSV export
 * writes question,answer lines and CSV import reads them back, but import replaces the stored log
 * instead of merging with it. addLog, getLogs, exportToCsv and loadFromCsv catch their own
 * exceptions and log them under the HAR tag instead of throwing.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AILogRepository {
    private const val PREFS_NAME = "ai_log"
    private const val KEY_AI_LOGS = "ai_logs"
    /**
     * Once the array grows past this count, the oldest entries are dropped first.
     */
    private const val MAX_LOGS = 1000 // Maximum number of log entries to keep
    
    private fun getPrefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    fun addLog(context: Context, question: String, answer: String, source: String = "AI") {
        val prefs = getPrefs(context)
        // A missing key reads as an empty array, so the first call starts a new log.
        val logsJson = prefs.getString(KEY_AI_LOGS, "[]") ?: "[]"
        
        try {
            val logsArray = JSONArray(logsJson)
            // Formatted at the moment of the call in the device's default locale and time zone.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            
            // Create new log entry
            val newLog = JSONObject().apply {
                put("timestamp", timestamp)
                put("question", question.trim())
                put("answer", answer.trim())
                put("source", source.trim())
            }
            
            // Add to array
            logsArray.put(newLog)
            
            // Trim to max logs if needed
            val trimmedArray = JSONArray()
            // Keeps only the newest MAX_LOGS entries; for example 1001 entries gives startIndex 1
            // and drops index 0, while 5 entries gives 0 and copies all of them.
            val startIndex = maxOf(0, logsArray.length() - MAX_LOGS)
            for (i in startIndex until logsArray.length()) {
                trimmedArray.put(logsArray.get(i))
            }
            
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString(KEY_AI_LOGS, trimmedArray.toString()).apply()
            Log.d("HAR", "AI log added: Q=${question.take(50)} A=${answer.take(50)}")
        } catch (e: Exception) {
            Log.e("HAR", "Failed to add AI log: ${e.message}")
        }
    }
    
    fun getLogs(context: Context): List<AILogEntry> {
        val prefs = getPrefs(context)
        val logsJson = prefs.getString(KEY_AI_LOGS, "[]") ?: "[]"
        
        return try {
            val logsArray = JSONArray(logsJson)
            val logs = mutableListOf<AILogEntry>()
            
            // getJSONObject and getString throw on a missing field, and the catch then returns an
            // empty list for the whole log, not just for the bad entry.
            for (i in 0 until logsArray.length()) {
                val logObj = logsArray.getJSONObject(i)
                logs.add(
                    AILogEntry(
                        timestamp = logObj.getString("timestamp"),
                        question = logObj.getString("question"),
                        answer = logObj.getString("answer"),
                        source = logObj.getString("source")
                    )
                )
            }
            
            // Return in reverse order (newest first)
            logs.reversed()
        } catch (e: Exception) {
            Log.e("HAR", "Failed to get AI logs: ${e.message}")
            emptyList()
        }
    }
    
    fun getLogsCount(context: Context): Int {
        return getLogs(context).size
    }
    
    fun exportToCsv(context: Context, uri: Uri): Boolean {
        return try {
            val logs = getLogs(context)
            val csvContent = buildString {
                logs.forEach { log ->
                    // Question,Answer format (no headers)
                    val question = log.question.replace(",", " ").replace("\n", " ").replace("\r", " ")
                    val answer = log.answer.replace(",", " ").replace("\n", " ").replace("\r", " ")
                    appendLine("$question,$answer")
                }
            }
            
            // use closes the writer and the stream even when write throws.
            context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(csvContent)
                }
            }
            
            Log.d("HAR", "AI logs exported to CSV: ${logs.size} entries")
            true
        } catch (e: Exception) {
            Log.e("HAR", "Failed to export AI logs: ${e.message}")
            false
        }
    }
    
    fun clearLogs(context: Context) {
        val prefs = getPrefs(context)
        // After removal, later reads fall back to the empty array default.
        prefs.edit().remove(KEY_AI_LOGS).apply()
        Log.d("HAR", "AI logs cleared")
    }
    
    /**
     * Reads question,answer lines and replaces the stored log with them, returning how many were
     * imported. Each entry gets the time its line was parsed and the source "Imported".
     */
    fun loadFromCsv(context: Context, uri: Uri): Int {
        return try {
            val logs = mutableListOf<AILogEntry>()
            
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                    val lines = reader.readLines()
                    
                    for (line in lines) {
                        val trimmedLine = line.trim()
                        if (trimmedLine.isEmpty()) continue
                        
                        try {
                            // Expect format: "Question,Answer" (without timestamp/source)
                            val parts = trimmedLine.split(",", limit = 2)
                            if (parts.size >= 2) {
                                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                                logs.add(
                                    AILogEntry(
                                        timestamp = timestamp,
                                        question = parts[0].trim(),
                                        answer = parts[1].trim(),
                                        source = "Imported"
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            Log.w("HAR", "Failed to parse CSV line: $trimmedLine")
                        }
                    }
                }
            }
            
            // Save imported logs to preferences
            if (logs.isNotEmpty()) {
                val prefs = getPrefs(context)
                val logsArray = JSONArray()
                
                logs.forEach { log ->
                    val logObj = JSONObject().apply {
                        put("timestamp", log.timestamp)
                        put("question", log.question)
                        put("answer", log.answer)
                        put("source", log.source)
                    }
                    logsArray.put(logObj)
                }
                
                prefs.edit().putString(KEY_AI_LOGS, logsArray.toString()).apply()
            }
            
            Log.d("HAR", "AI logs loaded from CSV: ${logs.size} entries")
            // Also 0 when the resolver returns no stream, because no lines were read.
            logs.size
        } catch (e: Exception) {
            Log.e("HAR", "Failed to load AI logs from CSV: ${e.message}")
            0
        }
    }
}
