/*
 * Keeps a short rolling message history for each app and user pair in a private SharedPreferences
 * file. Each entry is a JSON array of objects holding text, timestamp and isFromUser. addMessage
 * appends a message and keeps only the newest five. getContextMessages parses the entry back into
 * Message objects, and buildContextPrompt wraps that history around the current message as a
 * Spanish prompt. Stats and cleanup scan every key containing an underscore, and clearAllContext
 * empties the whole file.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Repositorio para gestionar el contexto de conversaciones de los últimos 5 mensajes
 * por usuario
 */
object ConversationContextRepository {
    
    private const val PREFS_NAME = "conversation_context"
    /**
     * Upper bound on stored entries per key; it also limits how much history buildContextPrompt
     * can put in front of a message.
     */
    private const val MAX_MESSAGES_PER_USER = 5
    
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * Genera una clave única para cada usuario basada en app y username
     */
    private fun getUserKey(app: String, userId: String): String {
        // Every key built here contains an underscore, which is what getContextStats and
        // cleanupOldContext filter on to find these entries.
        return "${app}_${userId}"
    }
    
    /**
     * Añade un mensaje al contexto de conversación de un usuario
     */
    fun addMessage(context: Context, app: String, userId: String, message: String, isFromUser: Boolean) {
        val prefs = getPrefs(context)
        val key = getUserKey(app, userId)
        // A missing key reads as an empty array, so a user's first message takes the normal path
        // rather than the catch branch.
        val existingJson = prefs.getString(key, "[]") ?: "[]"
        
        try {
            val messagesArray = JSONArray(existingJson)
            val newMessage = JSONObject().apply {
                put("text", message)
                put("timestamp", System.currentTimeMillis())
                put("isFromUser", isFromUser)
            }
            
            // Añadir el nuevo mensaje
            messagesArray.put(newMessage)
            
            // Mantener solo los últimos MAX_MESSAGES_PER_USER mensajes
            val trimmedArray = JSONArray()
            // Keeps the tail of the array: with five stored plus the new one, length is 6,
            // startIndex is 1, and the oldest entry is dropped.
            val startIndex = maxOf(0, messagesArray.length() - MAX_MESSAGES_PER_USER)
            for (i in startIndex until messagesArray.length()) {
                trimmedArray.put(messagesArray.get(i))
            }
            
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so an immediate read sees the new history.
            prefs.edit().putString(key, trimmedArray.toString()).apply()
        } catch (_: Exception) {
            // Si hay error en el JSON, crear uno nuevo
            val newArray = JSONArray().apply {
                put(JSONObject().apply {
                    put("text", message)
                    put("timestamp", System.currentTimeMillis())
                    put("isFromUser", isFromUser)
                })
            }
            prefs.edit().putString(key, newArray.toString()).apply()
        }
    }
    
    /**
     * Obtiene el contexto de conversación (últimos 5 mensajes) de un usuario
     */
    fun getContextMessages(context: Context, app: String, userId: String): List<Message> {
        val prefs = getPrefs(context)
        val key = getUserKey(app, userId)
        val messagesJson = prefs.getString(key, "[]") ?: "[]"
        
        // The result is all or nothing: a single entry that is not an object or lacks text,
        // timestamp or isFromUser makes the whole history come back empty.
        return try {
            val messagesArray = JSONArray(messagesJson)
            val messages = mutableListOf<Message>()
            
            for (i in 0 until messagesArray.length()) {
                val messageObj = messagesArray.getJSONObject(i)
                messages.add(
                    Message(
                        text = messageObj.getString("text"),
                        timestamp = messageObj.getLong("timestamp"),
                        isFromUser = messageObj.getBoolean("isFromUser")
                    )
                )
            }
            
            messages
        } catch (_: Exception) {
            emptyList()
        }
    }
    
    /**
     * Construye el prompt con el contexto de la conversación
     */
    fun buildContextPrompt(context: Context, app: String, userId: String, currentMessage: String): String {
        val contextMessages = getContextMessages(context, app, userId)
        
        // With no usable history, the caller gets the raw message unchanged and no prompt wrapper
        // is added.
        if (contextMessages.isEmpty()) {
            return currentMessage
        }
        
        val contextBuilder = StringBuilder()
        contextBuilder.append("Contexto de la conversación anterior:\n")
        
        contextMessages.forEach { msg ->
            val role = if (msg.isFromUser) "Usuario" else "Bot"
            // Lines come out in stored order, oldest first; entries with isFromUser set are
            // labelled "Usuario", all others "Bot".
            contextBuilder.append("$role: ${msg.text}\n")
        }
        
        contextBuilder.append("\nMensaje actual del usuario: $currentMessage")
        contextBuilder.append("\n\nResponde al mensaje actual considerando el contexto de la conversación.")
        
        return contextBuilder.toString()
    }
    
    /**
     * Limpia el contexto de un usuario específico
     */
    fun clearUserContext(context: Context, app: String, userId: String) {
        val prefs = getPrefs(context)
        val key = getUserKey(app, userId)
        prefs.edit().remove(key).apply()
    }
    
    /**
     * Limpia todo el contexto de conversaciones
     */
    fun clearAllContext(context: Context) {
        val prefs = getPrefs(context)
        // clear() removes every key in this preferences file, not just a single user's entry.
        prefs.edit().clear().apply()
    }
    
    /**
     * Obtiene estadísticas del contexto
     */
    fun getContextStats(context: Context): String {
        val prefs = getPrefs(context)
        // Counts app and user pairs that have a stored entry, whether or not that entry parses.
        val allKeys = prefs.all.keys.filter { it.contains("_") } // Filtrar solo claves de usuario
        val totalUsers = allKeys.size
        
        return "Usuarios con contexto: $totalUsers"
    }
    
    /**
     * Limpia conversaciones antiguas (más de 24 horas sin actividad por defecto)
     */
    fun cleanupOldContext(context: Context, maxAgeHours: Long = 24) {
        val prefs = getPrefs(context)
        val allKeys = prefs.all.keys.filter { it.contains("_") }
        val currentTime = System.currentTimeMillis()
        // With the default of 24 hours this is 86,400,000 milliseconds.
        val maxAgeMillis = maxAgeHours * 60 * 60 * 1000
        
        val editor = prefs.edit()
        var cleanedCount = 0
        
        allKeys.forEach { key ->
            try {
                val messagesJson = prefs.getString(key, "[]") ?: "[]"
                val messagesArray = JSONArray(messagesJson)
                
                if (messagesArray.length() > 0) {
                    // Age is judged by the last array element, which is the newest because
                    // addMessage appends.
                    val lastMessage = messagesArray.getJSONObject(messagesArray.length() - 1)
                    val lastTimestamp = lastMessage.getLong("timestamp")
                    
                    // The comparison is strict, so an entry whose age equals the limit exactly is
                    // kept.
                    if (currentTime - lastTimestamp > maxAgeMillis) {
                        editor.remove(key)
                        cleanedCount++
                    }
                }
            } catch (_: Exception) {
                // Si hay error, eliminar la entrada corrupta
                editor.remove(key)
                // Entries that fail to parse or lack a timestamp are removed and counted like
                // expired ones.
                cleanedCount++
            }
        }
        
        // All removals are batched in one editor and committed once after the loop.
        editor.apply()
        if (cleanedCount > 0) {
            Log.d("HAR", "Cleaned up $cleanedCount old conversation contexts")
        }
    }
}
