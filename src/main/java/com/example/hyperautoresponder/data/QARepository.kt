/*
 * Holds a shared in-memory list of question/answer rules and picks a reply to an incoming message
 * by scoring it against each stored question with normalized Levenshtein similarity. Rules come
 * from a user-chosen CSV or the bundled default CSV. At startup they are restored first from an
 * internal CSV copy and otherwise from a JSON copy in SharedPreferences. saveToPreferences writes
 * both copies, and imports and addPair call it when given a Context. Questions are trimmed and
 * lowercased on every CSV import and in addPair, and incoming text is normalized the same way, so
 * matching ignores case.
 */
package com.example.hyperautoresponder.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

object QARepository {
    private const val PREFS_NAME = "qa_repository"
    private const val KEY_QA_PAIRS = "qa_pairs"
    private const val KEY_SIMILARITY_THRESHOLD = "similarity_threshold"
    private const val INTERNAL_CSV_FILENAME = "qa_rules_internal.csv"
    /**
     * Score a best match must reach for findBestReply to answer; restored from preferences
     * together with the rules, defaulting to 0.80.
     */
    @Volatile var similarityThreshold: Float = 0.80f

    data class QAPair(val question: String, val answer: String)

    @Volatile private var qaPairs: List<QAPair> = emptyList()

    /**
     * An empty rule list counts as not loaded, even after a load whose file held no valid rows.
     */
    fun isLoaded(): Boolean = qaPairs.isNotEmpty()

    /**
     * Only drops the in-memory rules; both persisted copies remain, so the next loadDefault
     * restores them.
     */
    fun clear() {
        qaPairs = emptyList()
    }

    // 内部存储文件：存放最近一次加载的规则CSV，用于重启后无感恢复
    private fun getInternalCsvFile(context: Context): File = File(context.filesDir, INTERNAL_CSV_FILENAME)

    /**
     * Stores the rules as a JSON array of question/answer objects plus the threshold, then mirrors
     * the rules to the internal CSV, which loadFromPreferences tries first.
     */
    private fun saveToPreferences(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        
        // 保存问答对到SharedPreferences
        val jsonArray = JSONArray()
        qaPairs.forEach { qa ->
            val jsonObject = JSONObject().apply {
                put("question", qa.question)
                put("answer", qa.answer)
            }
            jsonArray.put(jsonObject)
        }
        editor.putString(KEY_QA_PAIRS, jsonArray.toString())
        editor.putFloat(KEY_SIMILARITY_THRESHOLD, similarityThreshold)
        editor.apply()

        // 额外：将当前规则写入内部CSV，供下次启动自动恢复
        try {
            val file = getInternalCsvFile(context)
            // Overwrites the previous copy; a failure here is swallowed, leaving the JSON copy as
            // the fallback.
            file.writeText(toCsv(), Charsets.UTF_8)
        } catch (_: Exception) {
            // ignore persistence errors
        }
    }

    /**
     * Both paths restore the stored threshold along with the rules.
     */
    private fun loadFromPreferences(context: Context): Boolean {
        // 1) 优先尝试从内部CSV恢复（对应最近一次规则）
        try {
            val file = getInternalCsvFile(context)
            // A missing or empty file falls through to the JSON copy.
            if (file.exists() && file.length() > 0L) {
                val list = mutableListOf<QAPair>()
                file.bufferedReader().use { br ->
                    csvRecords(br).forEach { line ->
                        val parts = parseCsvLine(line)
                        // Rows with fewer than two fields, or with an empty question or answer,
                        // are skipped; fields after the second are ignored.
                        if (parts.size >= 2) {
                            val q = parts[0].trim()
                            val a = parts[1].trim()
                            if (q.isNotEmpty() && a.isNotEmpty()) {
                                list.add(QAPair(q.lowercase(), a))
                            }
                        }
                    }
                }
                // A file with no valid rows also falls through to the JSON path instead of loading
                // an empty list.
                if (list.isNotEmpty()) {
                    qaPairs = list
                    similarityThreshold = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getFloat(KEY_SIMILARITY_THRESHOLD, 0.80f)
                    return true
                }
            }
        } catch (_: Exception) {}

        // 2) 回退到SharedPreferences存储
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val qaPairsJson = prefs.getString(KEY_QA_PAIRS, null)
        val threshold = prefs.getFloat(KEY_SIMILARITY_THRESHOLD, 0.80f)
        // A missing key means nothing was ever saved, so false is returned and loadDefault reads
        // the bundled asset.
        if (qaPairsJson != null) {
            try {
                val jsonArray = JSONArray(qaPairsJson)
                val list = mutableListOf<QAPair>()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val question = jsonObject.getString("question")
                    val answer = jsonObject.getString("answer")
                    list.add(QAPair(question, answer))
                }
                qaPairs = list
                similarityThreshold = threshold
                return true
            } catch (e: Exception) {
                // Any malformed entry discards the whole JSON copy and leaves qaPairs unchanged.
                return false
            }
        }
        return false
    }

    /**
     * Returns how many rules are now loaded. Saved copies win; otherwise default_qa.csv is read
     * and persisted so the next start restores from storage. Returns 0 if the asset cannot be
     * read.
     */
    fun loadDefault(context: Context): Int {
        // First try to load from saved preferences (preserving user's edits)
        if (loadFromPreferences(context)) {
            return qaPairs.size
        }
        
        // If no saved data, load from assets as backup
        return try {
            context.assets.open("default_qa.csv").use { input ->
                val reader = BufferedReader(InputStreamReader(input))
                val list = mutableListOf<QAPair>()
                csvRecords(reader).forEach { line ->
                    val parts = parseCsvLine(line)
                    if (parts.size >= 2) {
                        val q = parts[0].trim()
                        val a = parts[1].trim()
                        if (q.isNotEmpty() && a.isNotEmpty()) {
                            list.add(QAPair(q.lowercase(), a))
                        }
                    }
                }
                qaPairs = list
                saveToPreferences(context) // Persist the loaded data
                qaPairs.size
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Replaces all current rules with the file's valid rows, even when there are none, and
     * persists them only when a Context is passed. Returns 0 without touching the rules if the
     * resolver gives no stream.
     */
    fun loadFromCsv(contentResolver: ContentResolver, uri: Uri, context: Context? = null): Int {
        contentResolver.openInputStream(uri).use { input ->
            if (input == null) return 0
            val reader = BufferedReader(InputStreamReader(input))
            val list = mutableListOf<QAPair>()
            csvRecords(reader).forEach { line ->
                val parts = parseCsvLine(line)
                if (parts.size >= 2) {
                    val q = parts[0].trim()
                    val a = parts[1].trim()
                    if (q.isNotEmpty() && a.isNotEmpty()) {
                        list.add(QAPair(q.lowercase(), a))
                    }
                }
            }
            qaPairs = list
            context?.let { saveToPreferences(it) } // Persist the imported data
            return qaPairs.size
        }
    }

    /**
     * Appends without checking for an identical question; with duplicates, findBestMatch keeps the
     * earlier one, since a tie never beats the stored score.
     */
    fun addPair(question: String, answer: String, context: Context? = null) {
        val q = question.trim().lowercase()
        val a = answer.trim()
        if (q.isEmpty() || a.isEmpty()) return
        qaPairs = qaPairs + QAPair(q, a)
        context?.let { saveToPreferences(it) } // Persist the new pair
    }

    /**
     * Writes one record per rule, quoted only where escapeCsv requires, so csvRecords and
     * parseCsvLine read it back into the same pairs.
     */
    fun toCsv(): String {
        val sb = StringBuilder()
        qaPairs.forEach { qa ->
            sb.append(escapeCsv(qa.question)).append(',').append(escapeCsv(qa.answer)).append('\n')
        }
        return sb.toString()
    }

    fun count(): Int = qaPairs.size

    fun findBestReply(incoming: String): String? {
        val (answer, score) = findBestMatch(incoming)
        // Example: with threshold 0.80, a best score of 0.75 yields null even though a closest
        // rule exists.
        if (answer != null && score >= similarityThreshold) return answer
        return null
    }

    // Returns (answer?, score)
    fun findBestMatch(incoming: String): Pair<String?, Float> {
        // -1 lies below every real score, which falls in 0..1, so no threshold check can pass on
        // it.
        if (qaPairs.isEmpty()) return null to -1f
        val normalizedIncoming = incoming.lowercase().trim()
        if (normalizedIncoming.isEmpty()) return null to -1f
        
        var bestScore = -1f
        var bestPair: QAPair? = null
        
        for (qa in qaPairs) {
            val score = similarity(normalizedIncoming, qa.question)
            // The strict comparison keeps the earliest rule when scores tie.
            if (score > bestScore) {
                bestScore = score
                bestPair = qa
            }
        }
        
        return bestPair?.answer to bestScore
    }

    /**
     * Computes 1 minus the edit distance divided by the longer length, giving 0..1. Example:
     * "hello" against "hallo" has distance 1 and length 5, so the score is 0.8.
     */
    private fun similarity(a: String, b: String): Float {
        if (a == b) return 1.0f
        val dist = levenshtein(a, b)
        val maxLen = max(a.length, b.length)
        if (maxLen == 0) return 1.0f
        return 1.0f - dist.toFloat() / maxLen
    }

    /**
     * Uses two rows of dynamic programming: v0 holds distances from the previous prefix of s to
     * each prefix of t, and v1 builds the next row. Example: "cat" against "cut" gives 1.
     */
    private fun levenshtein(s: String, t: String): Int {
        if (s == t) return 0
        if (s.isEmpty()) return t.length
        if (t.isEmpty()) return s.length
        val v0 = IntArray(t.length + 1) { it }
        val v1 = IntArray(t.length + 1)
        for (i in s.indices) {
            v1[0] = i + 1
            for (j in t.indices) {
                val cost = if (s[i] == t[j]) 0 else 1
                // The minimum of deletion, insertion and substitution, where substitution is free
                // when the characters match.
                v1[j + 1] = min(min(v1[j] + 1, v0[j + 1] + 1), v0[j] + cost)
            }
            // Copying makes v0 the latest row, so after the loop v0[t.length] is the distance
            // between the full strings.
            for (j in 0..t.length) v0[j] = v1[j]
        }
        return v0[t.length]
    }

    /**
     * The file's lines as CSV records: a quoted field that holds a line break (as escapeCsv writes
     * it) goes on over the next lines, so they are joined back into one record.
     */
    private fun csvRecords(reader: BufferedReader): Sequence<String> = sequence {
        var pending: String? = null
        for (line in reader.lineSequence()) {
            // Continuation lines are joined with "\n", restoring the line break that the reader
            // stripped.
            val record = if (pending == null) line else pending + "\n" + line
            // An odd count of quotes leaves a quoted field open.
            if (record.count { it == '"' } % 2 == 0) { yield(record); pending = null } else pending = record
        }
        // A quote left open at the end of input still yields the remainder as a final record.
        pending?.let { yield(it) }
    }

    /**
     * Splits one record into fields. Commas inside quotes are kept, and a doubled quote inside
     * quotes becomes one quote. Example: `"a,b","say ""hi"""` gives `a,b` and `say "hi"`.
     */
    private fun parseCsvLine(line: String): List<String> {
        val out = mutableListOf<String>()
        var inQuotes = false
        var cur = StringBuilder()
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when (c) {
                '"' -> {
                    if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                        cur.append('"')
                        i++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                ',' -> {
                    if (inQuotes) cur.append(c) else {
                        out.add(cur.toString())
                        cur = StringBuilder()
                    }
                }
                else -> cur.append(c)
            }
            i++
        }
        // The last field has no trailing comma, so it is added here; an empty line therefore
        // yields one empty field, which callers skip.
        out.add(cur.toString())
        return out
    }

    /**
     * Only a field holding a quote, comma, CR or LF is wrapped in quotes with its inner quotes
     * doubled; every other field is written as is.
     */
    private fun escapeCsv(field: String): String {
        val needsQuotes = field.any { it == '"' || it == ',' || it == '\n' || it == '\r' }
        if (!needsQuotes) return field
        val escaped = field.replace("\"", "\"\"")
        return "\"$escaped\""
    }
}
