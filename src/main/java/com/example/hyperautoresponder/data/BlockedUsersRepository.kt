package com.example.hyperautoresponder.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/**
 * Repositorio para gestionar la lista de usuarios bloqueados
 */
object BlockedUsersRepository {
    
    private const val PREFS_NAME = "blocked_users"
    private const val KEY_BLOCKED_USERS = "blocked_users_list"
    
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * Añade un usuario a la lista de bloqueados
     */
    fun addBlockedUser(context: Context, username: String) {
        val blockedUsers = getBlockedUsers(context).toMutableSet()
        // The set only drops exact duplicates after trimming. Names that differ in case are both
        // stored, while isUserBlocked compares them ignoring case.
        blockedUsers.add(username.trim())
        saveBlockedUsers(context, blockedUsers.toList())
    }
    
    /**
     * Elimina un usuario de la lista de bloqueados
     */
    fun removeBlockedUser(context: Context, username: String) {
        val blockedUsers = getBlockedUsers(context).toMutableSet()
        // Matched ignoring case, as isUserBlocked does.
        blockedUsers.removeAll { it.equals(username.trim(), ignoreCase = true) }
        saveBlockedUsers(context, blockedUsers.toList())
    }
    
    /**
     * Obtiene la lista de usuarios bloqueados
     */
    fun getBlockedUsers(context: Context): List<String> {
        val prefs = getPrefs(context)
        // A missing key reads as an empty array, so a fresh install gives an empty list.
        val usersJson = prefs.getString(KEY_BLOCKED_USERS, "[]") ?: "[]"
        
        try {
            val usersArray = JSONArray(usersJson)
            val users = mutableListOf<String>()
            for (i in 0 until usersArray.length()) {
                // Entries are trimmed and blank ones are skipped. The result is sorted, so callers
                // never see the stored order.
                val user = usersArray.getString(i)?.trim() ?: ""
                if (user.isNotBlank()) users.add(user)
            }
            return users.sorted()
        } catch (_: Exception) {
            // Stored JSON that cannot be parsed reads as no users. The next add or remove then
            // overwrites it with just that change.
            return emptyList()
        }
    }

    private fun saveBlockedUsers(context: Context, users: List<String>) {
        val prefs = getPrefs(context)
        val usersArray = JSONArray()
        // apply() writes to disk in the background, but later reads through SharedPreferences
        // already see the new list.
        for (u in users) if (u.trim().isNotBlank()) usersArray.put(u.trim())
        prefs.edit().putString(KEY_BLOCKED_USERS, usersArray.toString()).apply()
    }
    
    /**
     * Verifica si un usuario está bloqueado
     */
    fun isUserBlocked(context: Context, username: String): Boolean {
        val blockedUsers = getBlockedUsers(context)
        return blockedUsers.any { username.trim().equals(it.trim(), ignoreCase = true) }
    }
    
    /**
     * Limpia todos los usuarios bloqueados
     */
    fun clearAllBlockedUsers(context: Context) {
        val prefs = getPrefs(context)
        // Once the key is gone, reads fall back to "[]" and return an empty list.
        prefs.edit()
            .remove(KEY_BLOCKED_USERS)
            .apply()
    }
    
    /**
     * Obtiene el número de usuarios bloqueados
     */
    fun getBlockedUsersCount(context: Context): Int {
        return getBlockedUsers(context).size
    }
}
