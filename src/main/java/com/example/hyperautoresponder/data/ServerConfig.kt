/*
 * Reads and writes three settings in one private SharedPreferences file: a server URL, a selected
 * influencer id, and a flag for using server influencers. Each getter supplies a default when
 * nothing is stored: the built-in URL, -1, or false. The setters use apply(), so the disk write
 * happens asynchronously while later reads of these preferences already see the new value.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.content.SharedPreferences

object ServerConfig {
    private const val PREFS = "server_config_prefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_SELECTED_INFLUENCER_ID = "selected_influencer_id"
    private const val KEY_USE_SERVER_INFLUENCERS = "use_server_influencers"

    private const val DEFAULT_SERVER_URL = "https://api.sample-host.example"

    fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun getServerUrl(context: Context): String {
        // The elvis fallback also covers a null returned for the key.
        return prefs(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
    }

    fun setServerUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_SERVER_URL, url).apply()
    }

    fun getSelectedInfluencerId(context: Context): Int {
        // -1 is returned when no id has been stored.
        return prefs(context).getInt(KEY_SELECTED_INFLUENCER_ID, -1)
    }

    fun setSelectedInfluencerId(context: Context, influencerId: Int) {
        prefs(context).edit().putInt(KEY_SELECTED_INFLUENCER_ID, influencerId).apply()
    }

    fun isUsingServerInfluencers(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_USE_SERVER_INFLUENCERS, false)
    }

    fun setUseServerInfluencers(context: Context, use: Boolean) {
        prefs(context).edit().putBoolean(KEY_USE_SERVER_INFLUENCERS, use).apply()
    }
}
