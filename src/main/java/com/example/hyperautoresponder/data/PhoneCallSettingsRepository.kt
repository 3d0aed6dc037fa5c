/*
 * Persists two phone-call settings, a selected influencer ID and an auto-answer flag, in a private
 * SharedPreferences file. Each call looks the prefs up again, and setters use apply(), which
 * commits in memory at once and writes to disk asynchronously.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.content.SharedPreferences

object PhoneCallSettingsRepository {

    private const val PREFS = "phone_call_settings_prefs"
    private const val KEY_SELECTED_INFLUENCER_ID = "selected_influencer_id"
    private const val KEY_AUTO_ANSWER_ENABLED = "auto_answer_enabled"

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** ID do influenciador selecionado (null se nenhum estiver guardado). */
    fun getSelectedInfluencerId(context: Context): Int? {
        // -1 means nothing is stored, so a stored ID of -1 also reads back as null.
        val id = prefs(context).getInt(KEY_SELECTED_INFLUENCER_ID, -1)
        return if (id == -1) null else id
    }

    fun setSelectedInfluencerId(context: Context, influencerId: Int) {
        prefs(context).edit().putInt(KEY_SELECTED_INFLUENCER_ID, influencerId).apply()
    }

    /** Atender chamadas automaticamente. */
    fun isAutoAnswerEnabled(context: Context): Boolean {
        // Auto-answer is off until it is explicitly enabled.
        return prefs(context).getBoolean(KEY_AUTO_ANSWER_ENABLED, false)
    }

    fun setAutoAnswerEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_ANSWER_ENABLED, enabled).apply()
    }
}
