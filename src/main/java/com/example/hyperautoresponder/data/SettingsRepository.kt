/*
 * Keeps every user setting of the auto-responder in one private SharedPreferences file and exposes
 * a typed getter and setter pair per setting. Each getter reads straight from the preferences with
 * a hard-coded default, so a setting that was never written still yields a usable value. Setters
 * clamp numbers and trim or default text before writing, then commit with apply(). The object
 * holds no cached state of its own, so values written through one setter are visible to every
 * later getter that receives a Context from the same app. Folder and CSV locations are kept as
 * plain URI strings, and an empty string means nothing has been chosen.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.content.SharedPreferences

object SettingsRepository {
    /**
     * Name of the preferences file. Renaming it, or any KEY_ string below, makes the stored value
     * unreachable, so the getter silently falls back to its default.
     */
    private const val PREFS = "hyper_auto_responder_prefs"
    private const val KEY_GLOBAL_ENABLED = "global_enabled"
    private const val KEY_DEBOUNCE_SECONDS = "debounce_seconds"
    private const val KEY_OLLAMA_ENABLED = "ollama_enabled"
    private const val KEY_OLLAMA_BASE_URL = "ollama_base_url"
    private const val KEY_OLLAMA_MODEL = "ollama_model"
    private const val KEY_OLLAMA_SYSTEM_PROMPT = "ollama_system_prompt"
    private const val KEY_FORBIDDEN_CSV_URI = "forbidden_csv_uri"
    private const val KEY_GROQ_ENABLED = "groq_enabled"
    private const val KEY_GROQ_API_KEY = "groq_api_key"
    private const val KEY_GROQ_MODEL = "groq_model"
    private const val KEY_GEMINI_ENABLED = "gemini_enabled"
    private const val KEY_GEMINI_API_KEY = "gemini_api_key"
    private const val KEY_OPENAI_ENABLED = "openai_enabled"
    /**
     * Storage name for the key read and written by getPremiumApiKey and setPremiumApiKey; the name
     * does not follow the accessor names, so keep it as is or earlier saved keys are lost.
     */
    private const val KEY_EXTERNAL_AI_KEY = "external_ai_key"

    private const val KEY_QA_CSV_URI = "qa_csv_uri"
    private const val KEY_QA_CSV_NAME = "qa_csv_name"

    private const val KEY_ON_DEVICE_ENABLED = "on_device_enabled"
    private const val KEY_ON_DEVICE_MODEL_URI = "on_device_model_uri"
    private const val KEY_ON_DEVICE_MODEL_NAME = "on_device_model_name"
    private const val KEY_ON_DEVICE_CPU_THREADS = "on_device_cpu_threads"

    private const val KEY_AUDIO_DIR_URI = "audio_dir_uri"
    private const val KEY_AUDIO_TRIGGERS_CSV_URI = "audio_triggers_csv_uri"

    /**
     * Per-app reply switches, each read by its own is…Enabled getter with its own default.
     */
    private const val KEY_APP_WA = "app_whatsapp"
    private const val KEY_APP_WAB = "app_whatsapp_business"
    private const val KEY_APP_TG = "app_telegram"
    private const val KEY_APP_MS = "app_messenger"

    private const val KEY_PHOTO_DIR_URI = "photo_dir_uri"
    private const val KEY_PHOTO_TRIGGERS_CSV_URI = "photo_triggers_csv_uri"

    private const val KEY_VIDEO_DIR_URI = "video_dir_uri"
    private const val KEY_VIDEO_TRIGGERS_CSV_URI = "video_triggers_csv_uri"

    private const val KEY_RESPONSE_DELAY_SECONDS = "response_delay_seconds"

    // Auto-update
    private const val KEY_AUTO_UPDATE_ENABLED = "auto_update_enabled"
    /**
     * Epoch milliseconds of the last update check; stored as a Long because Int cannot hold
     * current timestamps.
     */
    private const val KEY_LAST_UPDATE_CHECK_MS = "last_update_check_ms"

    // What's new splash: la versionCode que el usuario ya vio
    private const val KEY_LAST_SEEN_SPLASH_VERSION = "last_seen_splash_version"

    /**
     * Every accessor calls this instead of keeping a field, so no Context is held by the
     * singleton; the platform returns the same instance for the same file name, so repeated calls
     * are cheap.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Master switch, on by default when never set.
     */
    fun isGlobalEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_GLOBAL_ENABLED, true)
    fun setGlobalEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after sees the new value even before it reaches disk.
        prefs(context).edit().putBoolean(KEY_GLOBAL_ENABLED, enabled).apply()
    }

    /**
     * The first two apps default to enabled, while the two apps below default to disabled until
     * the user turns them on.
     */
    fun isWhatsAppEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_APP_WA, true)
    fun setWhatsAppEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_APP_WA, enabled).apply()
    }

    fun isWhatsAppBusinessEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_APP_WAB, true)
    fun setWhatsAppBusinessEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_APP_WAB, enabled).apply()
    }

    fun isTelegramEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_APP_TG, false)
    fun setTelegramEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_APP_TG, enabled).apply()
    }

    fun isMessengerEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_APP_MS, false)
    fun setMessengerEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_APP_MS, enabled).apply()
    }

    /**
     * Returns the raw stored value. The 60 default is inside the range the setter enforces, so
     * every value written through this class stays between 5 and 600.
     */
    fun getDebounceSeconds(context: Context): Int = prefs(context).getInt(KEY_DEBOUNCE_SECONDS, 60)
    fun setDebounceSeconds(context: Context, seconds: Int) {
        // Out-of-range input is clamped, not rejected: 2 is stored as 5, 1000 as 600, and 30 stays
        // 30.
        val clamped = seconds.coerceIn(5, 600)
        prefs(context).edit().putInt(KEY_DEBOUNCE_SECONDS, clamped).apply()
    }

    /**
     * Defaults to 0, which means no added delay before replying.
     */
    fun getResponseDelaySeconds(context: Context): Int =
        prefs(context).getInt(KEY_RESPONSE_DELAY_SECONDS, 0)
    fun setResponseDelaySeconds(context: Context, seconds: Int) {
        // Clamped to 0 through 120 seconds, so -3 is saved as 0 and 300 as 120.
        prefs(context).edit().putInt(KEY_RESPONSE_DELAY_SECONDS, seconds.coerceIn(0, 120)).apply()
    }

    // Ollama
    fun isOllamaEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_OLLAMA_ENABLED, true)
    fun setOllamaEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_OLLAMA_ENABLED, enabled).apply()
    }

    /**
     * The elvis fallback repeats the default so callers always get a non-null String even though
     * getString is nullable.
     */
    fun getOllamaBaseUrl(context: Context): String = prefs(context).getString(KEY_OLLAMA_BASE_URL, "http://127.0.0.1:11434") ?: "http://127.0.0.1:11434"
    fun setOllamaBaseUrl(context: Context, url: String) {
        val sanitized = url.trim().ifBlank { "http://127.0.0.1:11434" }
        prefs(context).edit().putString(KEY_OLLAMA_BASE_URL, sanitized).apply()
    }

    fun getOllamaModel(context: Context): String = prefs(context).getString(KEY_OLLAMA_MODEL, "llama3") ?: "llama3"
    fun setOllamaModel(context: Context, model: String) {
        // Same rule as the base URL: a blank or whitespace-only model name restores the default
        // model name.
        val sanitized = model.trim().ifBlank { "llama3" }
        prefs(context).edit().putString(KEY_OLLAMA_MODEL, sanitized).apply()
    }

    /**
     * Empty string means no system prompt has been set.
     */
    fun getOllamaSystemPrompt(context: Context): String = prefs(context).getString(KEY_OLLAMA_SYSTEM_PROMPT, "") ?: ""
    fun setOllamaSystemPrompt(context: Context, prompt: String) {
        // Only surrounding whitespace is removed; an all-blank prompt is saved as an empty string.
        val sanitized = prompt.trim()
        prefs(context).edit().putString(KEY_OLLAMA_SYSTEM_PROMPT, sanitized).apply()
    }

    // Forbidden topics CSV (URI string)
    fun getForbiddenCsvUri(context: Context): String = prefs(context).getString(KEY_FORBIDDEN_CSV_URI, "") ?: ""
    /**
     * The URI string is stored exactly as given, without trimming or validation; passing "" clears
     * the choice.
     */
    fun setForbiddenCsvUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_FORBIDDEN_CSV_URI, uri).apply()
    }

    // Audio: carpeta con audios + CSV
    fun getAudioDirUri(context: Context): String = prefs(context).getString(KEY_AUDIO_DIR_URI, "") ?: ""
    /**
     * Audio folder and trigger CSV are separate settings, and each one can be set or cleared on
     * its own.
     */
    fun setAudioDirUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_AUDIO_DIR_URI, uri).apply()
    }
    fun getAudioTriggersCsvUri(context: Context): String = prefs(context).getString(KEY_AUDIO_TRIGGERS_CSV_URI, "") ?: ""
    fun setAudioTriggersCsvUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_AUDIO_TRIGGERS_CSV_URI, uri).apply()
    }

    // Fotos
    fun getPhotoDirUri(context: Context): String = prefs(context).getString(KEY_PHOTO_DIR_URI, "") ?: ""
    fun setPhotoDirUri(context: Context, uri: String) { prefs(context).edit().putString(KEY_PHOTO_DIR_URI, uri).apply() }
    fun getPhotoTriggersCsvUri(context: Context): String = prefs(context).getString(KEY_PHOTO_TRIGGERS_CSV_URI, "") ?: ""
    fun setPhotoTriggersCsvUri(context: Context, uri: String) { prefs(context).edit().putString(KEY_PHOTO_TRIGGERS_CSV_URI, uri).apply() }

    // Video
    fun getVideoDirUri(context: Context): String = prefs(context).getString(KEY_VIDEO_DIR_URI, "") ?: ""
    fun setVideoDirUri(context: Context, uri: String) { prefs(context).edit().putString(KEY_VIDEO_DIR_URI, uri).apply() }
    fun getVideoTriggersCsvUri(context: Context): String = prefs(context).getString(KEY_VIDEO_TRIGGERS_CSV_URI, "") ?: ""
    fun setVideoTriggersCsvUri(context: Context, uri: String) { prefs(context).edit().putString(KEY_VIDEO_TRIGGERS_CSV_URI, uri).apply() }

    // Gemini
    fun isGeminiEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_GEMINI_ENABLED, true)
    fun setGeminiEnabled(context: Context, enabled: Boolean) { prefs(context).edit().putBoolean(KEY_GEMINI_ENABLED, enabled).apply() }
    fun getGeminiApiKey(context: Context): String = prefs(context).getString(KEY_GEMINI_API_KEY, "") ?: ""
    /**
     * Keys are trimmed on save, so a pasted key with a trailing newline or spaces is stored
     * without them.
     */
    fun setGeminiApiKey(context: Context, key: String) { prefs(context).edit().putString(KEY_GEMINI_API_KEY, key.trim()).apply() }

    // Groq
    fun isGroqEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_GROQ_ENABLED, true)
    fun setGroqEnabled(context: Context, enabled: Boolean) { prefs(context).edit().putBoolean(KEY_GROQ_ENABLED, enabled).apply() }
    fun getGroqApiKey(context: Context): String = prefs(context).getString(KEY_GROQ_API_KEY, "") ?: ""
    fun setGroqApiKey(context: Context, key: String) { prefs(context).edit().putString(KEY_GROQ_API_KEY, key.trim()).apply() }
    /**
     * The default model name is used only when nothing has ever been saved under this key.
     */
    fun getGroqModel(context: Context): String = prefs(context).getString(KEY_GROQ_MODEL, "llama-3.3-70b-versatile") ?: "llama-3.3-70b-versatile"
    fun setGroqModel(context: Context, model: String) { prefs(context).edit().putString(KEY_GROQ_MODEL, model.trim()).apply() }

    // Premium IA
    fun isOpenAIEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_OPENAI_ENABLED, true)
    fun setOpenAIEnabled(context: Context, enabled: Boolean) { prefs(context).edit().putBoolean(KEY_OPENAI_ENABLED, enabled).apply() }
    /**
     * Requires both the switch and a non-blank key. The switch defaults to on but the key defaults
     * to "", so this stays false until a key is saved; a key of only spaces is trimmed to "" on
     * save and also gives false.
     */
    fun isPremiumEnabled(context: Context): Boolean = isOpenAIEnabled(context) && getPremiumApiKey(context).isNotBlank()
    fun getPremiumApiKey(context: Context): String = prefs(context).getString(KEY_EXTERNAL_AI_KEY, "") ?: ""
    fun setPremiumApiKey(context: Context, key: String) { prefs(context).edit().putString(KEY_EXTERNAL_AI_KEY, key.trim()).apply() }

    // ---------------- CSV Q&A ----------------
    fun getQACsvUri(context: Context): String = prefs(context).getString(KEY_QA_CSV_URI, "") ?: ""
    fun setQACsvUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_QA_CSV_URI, uri).apply()
    }

    fun getQACsvName(context: Context): String = prefs(context).getString(KEY_QA_CSV_NAME, "") ?: ""
    /**
     * The display name is trimmed, while the matching URI setter stores its input unchanged.
     */
    fun setQACsvName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_QA_CSV_NAME, name.trim()).apply()
    }

    // ---------------- On-Device AI ----------------
    fun isOnDeviceEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ON_DEVICE_ENABLED, false)
    fun setOnDeviceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ON_DEVICE_ENABLED, enabled).apply()
    }

    fun getOnDeviceModelUri(context: Context): String = prefs(context).getString(KEY_ON_DEVICE_MODEL_URI, "") ?: ""
    fun setOnDeviceModelUri(context: Context, uri: String) {
        prefs(context).edit().putString(KEY_ON_DEVICE_MODEL_URI, uri).apply()
    }

    /**
     * Readable label shown when no model name has been saved, even if a model URI is already set.
     */
    fun getOnDeviceModelName(context: Context): String = prefs(context).getString(KEY_ON_DEVICE_MODEL_NAME, "Modelo Local On-Device") ?: "Modelo Local On-Device"
    fun setOnDeviceModelName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_ON_DEVICE_MODEL_NAME, name).apply()
    }

    /**
     * Defaults to 4 threads when never set.
     */
    fun getOnDeviceCpuThreads(context: Context): Int = prefs(context).getInt(KEY_ON_DEVICE_CPU_THREADS, 4)
    fun setOnDeviceCpuThreads(context: Context, threads: Int) {
        // Thread count is kept between 1 and 8, so 0 becomes 1 and 16 becomes 8.
        val clamped = threads.coerceIn(1, 8)
        prefs(context).edit().putInt(KEY_ON_DEVICE_CPU_THREADS, clamped).apply()
    }

    // ---------------- Auto-update ----------------
    fun isAutoUpdateEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_UPDATE_ENABLED, true)
    fun setAutoUpdateEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_UPDATE_ENABLED, enabled).apply()
    }
    /**
     * Returns 0 until a check time has been saved.
     */
    fun getLastUpdateCheckMs(context: Context): Long = prefs(context).getLong(KEY_LAST_UPDATE_CHECK_MS, 0L)
    fun setLastUpdateCheckMs(context: Context, timestampMs: Long) {
        prefs(context).edit().putLong(KEY_LAST_UPDATE_CHECK_MS, timestampMs).apply()
    }

    // ---------------- What's new splash ----------------
    fun getLastSeenSplashVersion(context: Context): Int = prefs(context).getInt(KEY_LAST_SEEN_SPLASH_VERSION, 0)
    /**
     * Stores the versionCode whose what's-new splash the user has already seen; the getter returns
     * 0 until the first save, so that value is below any version code saved here later.
     */
    fun setLastSeenSplashVersion(context: Context, versionCode: Int) {
        prefs(context).edit().putInt(KEY_LAST_SEEN_SPLASH_VERSION, versionCode).apply()
    }
}
