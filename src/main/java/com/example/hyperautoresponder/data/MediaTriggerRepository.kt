/*
 * Keeps three trigger-to-filename tables, one per media type, each filled from CSV lines of the
 * form trigger,filename read from a content URI or a bundled asset. Both loaders split lines with
 * parseCsvLine, lowercase the trigger and drop rows with an empty column. They then replace the
 * whole table in one assignment. findMatch scans the audio table, then photo, then video, and
 * returns the first trigger contained in the lowercased message. toCsv writes one table back out,
 * and clear empties all three.
 */
package com.example.hyperautoresponder.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Múltiplos datasets CSV (audio, foto, vídeo).
 * CSV: trigger,filename.
 *
 * Prioridade de match:
 *  1) áudio
 *  2) foto
 *  3) vídeo
 */
object MediaTriggerRepository {

    enum class MediaType { AUDIO, PHOTO, VIDEO }

    data class MediaTrigger(
        val type: MediaType,
        val trigger: String,
        val filename: String
    )

    @Volatile private var audio: Map<String, String> = emptyMap()
    @Volatile private var photo: Map<String, String> = emptyMap()
    @Volatile private var video: Map<String, String> = emptyMap()

    fun clear() {
        audio = emptyMap()
        photo = emptyMap()
        video = emptyMap()
    }

    fun isAnyLoaded(): Boolean =
        audio.isNotEmpty() || photo.isNotEmpty() || video.isNotEmpty()

    /**
     * Returns the number of distinct triggers loaded. If the resolver gives no stream it returns 0
     * and leaves this type's table as it was. Exceptions thrown while opening or reading reach the
     * caller.
     */
    fun loadFromCsv(contentResolver: ContentResolver, uri: Uri, type: MediaType): Int {
        val input = contentResolver.openInputStream(uri) ?: return 0
        input.use { stream ->
            val reader = BufferedReader(InputStreamReader(stream))
            val map = LinkedHashMap<String, String>()

            reader.lineSequence().forEach { line ->
                val parts = parseCsvLine(line)
                // Lines with fewer than two fields, such as blank lines, are skipped, and any
                // fields after the second are ignored.
                if (parts.size >= 2) {
                    val trig = parts[0].trim().lowercase()
                    val file = parts[1].trim()
                    if (trig.isNotEmpty() && file.isNotEmpty()) {
                        // A repeated trigger overwrites the earlier filename but keeps its first
                        // position in the LinkedHashMap, and that position sets the order
                        // findMatch checks.
                        map[trig] = file
                    }
                }
            }

            // A source with no valid rows still replaces the table, leaving it empty.
            when (type) {
                MediaType.AUDIO -> audio = map
                MediaType.PHOTO -> photo = map
                MediaType.VIDEO -> video = map
            }
            return map.size
        }
    }

    /**
     * Parses the same way as loadFromCsv, but reads a fixed asset name per type. Any exception,
     * such as a missing asset, yields 0 and leaves the current table unchanged, because the
     * assignment comes only after the whole file is read.
     */
    fun loadDefault(context: Context, type: MediaType): Int {
        val assetName = when (type) {
            MediaType.AUDIO -> "audio_triggers.csv"
            MediaType.PHOTO -> "photo_triggers.csv"
            MediaType.VIDEO -> "video_triggers.csv"
        }
        return try {
            context.assets.open(assetName).use { input ->
                val reader = BufferedReader(InputStreamReader(input))
                val map = LinkedHashMap<String, String>()

                reader.lineSequence().forEach { line ->
                    val parts = parseCsvLine(line)
                    if (parts.size >= 2) {
                        val trig = parts[0].trim().lowercase()
                        val file = parts[1].trim()
                        if (trig.isNotEmpty() && file.isNotEmpty()) {
                            map[trig] = file
                        }
                    }
                }

                when (type) {
                    MediaType.AUDIO -> audio = map
                    MediaType.PHOTO -> photo = map
                    MediaType.VIDEO -> video = map
                }
                map.size
            }
        } catch (_: Exception) {
            0
        }
    }

    /** Procura match por "contains" (em minúsculas) com prioridade: audio > photo > video. */
    fun findMatch(incoming: String): MediaTrigger? {
        // Both sides are lowercase, so matching ignores case, and it is substring-based. For
        // example, trigger "hi" matches "This" because "this" contains it. Within one table, the
        // first key in insertion order wins.
        val msg = incoming.lowercase()

        // áudio
        for ((k, v) in audio) {
            if (msg.contains(k)) return MediaTrigger(MediaType.AUDIO, k, v)
        }

        // foto
        for ((k, v) in photo) {
            if (msg.contains(k)) return MediaTrigger(MediaType.PHOTO, k, v)
        }

        // vídeo
        for ((k, v) in video) {
            if (msg.contains(k)) return MediaTrigger(MediaType.VIDEO, k, v)
        }

        return null
    }

    fun size(type: MediaType): Int = when (type) {
        MediaType.AUDIO -> audio.size
        MediaType.PHOTO -> photo.size
        MediaType.VIDEO -> video.size
    }

    fun toCsv(type: MediaType): String {
        val map = when (type) {
            MediaType.AUDIO -> audio
            MediaType.PHOTO -> photo
            MediaType.VIDEO -> video
        }
        // An empty table yields an empty string. Otherwise rows come out as trigger,filename with
        // no header, in insertion order.
        if (map.isEmpty()) return ""
        return buildString {
            map.forEach { (k, v) -> append(k).append(',').append(v).append('\n') }
        }
    }

    /** Parser CSV simples com aspas. */
    private fun parseCsvLine(line: String): List<String> {
        val out = ArrayList<String>()
        var cur = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == '"') {
                // A doubled quote inside a quoted field becomes one literal quote. For example,
                // "a""b",x parses to [a"b, x], and the enclosing quote characters are never
                // copied.
                if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                    cur.append('"'); i++
                } else inQuotes = !inQuotes
            } else if (c == ',' && !inQuotes) {
                out.add(cur.toString()); cur = StringBuilder()
            } else {
                cur.append(c)
            }
            i++
        }
        // The last field is added after the loop, so every line yields at least one element, and a
        // trailing comma yields a final empty field.
        out.add(cur.toString())
        return out
    }
}
