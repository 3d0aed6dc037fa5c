package com.example.hyperautoresponder.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import java.io.FileNotFoundException

import kotlin.random.Random

/**
 * Repositorio en memoria para manejar palabras prohibidas cargadas desde CSV.
 * Un mensaje coincide si contiene alguna de estas palabras (substring, case-insensitive).
 */
object ForbiddenWordsRepository {

    @Volatile
    private var words: Set<String> = emptySet()

    // Respuestas predeterminadas para evitar contestar temas prohibidos
    private val defaultReplies = listOf(
        "No puedo responder a eso.",
        "Cambiemos de tema, por favor.",
        "Prefiero no hablar de eso.",
        "No esta bien responder a eso.",
        "Sigamos con otra cosa."
    )

    /**
     * Carga palabras desde un CSV (una palabra por línea). Devuelve el total cargado.
     */
    @Throws(FileNotFoundException::class)
    fun loadFromCsv(contentResolver: ContentResolver, uri: Uri): Int {
        // openInputStream can return null. Then the current words stay loaded and 0 is returned.
        contentResolver.openInputStream(uri)?.use { input ->
            val reader = input.bufferedReader()
            // The linked set keeps file order and drops duplicates after trimming and lowercasing,
            // so the count is of distinct words.
            val set = linkedSetOf<String>()
            reader.lineSequence().forEach { line ->
                val w = line.trim().lowercase()
                if (w.isNotEmpty()) set += w
            }
            words = set
            return set.size
        }
        return 0
    }

    /**
     * Carga palabras por defecto desde assets/forbidden_words.csv.
     * Devuelve 0 si el archivo no existe o no se puede leer.
     */
    fun loadDefault(context: Context): Int {
        // If the asset is missing, 0 is returned and any previously loaded words stay in place.
        val input = try { context.assets.open("forbidden_words.csv") } catch (_: Exception) { return 0 }
        return try {
            input.use {
                val reader = it.bufferedReader()
                val set = linkedSetOf<String>()
                reader.lineSequence().forEach { line ->
                    val w = line.trim().lowercase()
                    if (w.isNotEmpty()) set += w
                }
                words = set
                set.size
            }
        } catch (_: Exception) {
            0
        }
    }

    fun clear() {
        words = emptySet()
    }

    fun isLoaded(): Boolean = words.isNotEmpty()

    fun size(): Int = words.size

    /**
     * Verifica si el mensaje contiene alguna palabra prohibida.
     */
    fun matches(input: String): Boolean {
        if (words.isEmpty()) return false
        val msg = input.lowercase()
        // This is a substring match, so "mal" also matches "animales".
        return words.any { it.isNotEmpty() && msg.contains(it) }
    }

    fun randomReply(): String = defaultReplies[Random.nextInt(defaultReplies.size)]

    fun toCsv(): String {
        // Output is one word per line in load order, with a trailing newline. loadFromCsv can read
        // it back.
        if (words.isEmpty()) return ""
        val sb = StringBuilder()
        for (w in words) sb.append(w).append('\n')
        return sb.toString()
    }
}
