/*
 * Helpers shared by the screen tests. startStandIn starts a StandInServer and rewrites every base
 * URL the app reads, whether from settings or from mutable fields on its repositories, so all
 * network traffic goes to that server. forgetFileProviderRoots resets a static cache by
 * reflection.
 */
package com.example.hyperautoresponder

import android.content.Context
import com.example.hyperautoresponder.data.AppUpdateManager
import com.example.hyperautoresponder.data.OllamaRepository
import com.example.hyperautoresponder.data.ServerConfig
import com.example.hyperautoresponder.data.SettingsRepository
import standin.StandInServer

/** Starts the stand-in server of stubs/ on a free loopback port and points the app at it. */
fun startStandIn(context: Context, server: StandInServer = StandInServer()): StandInServer {
    server.start()
    val base = server.baseUrl
    SettingsRepository.setOllamaBaseUrl(context, base)
    ServerConfig.setServerUrl(context, base)
    // The three AI providers get separate path prefixes on one server, so each request's path
    // shows which API it was sent to.
    OllamaRepository.openAiBaseUrl = "$base/v1"
    OllamaRepository.groqBaseUrl = "$base/openai/v1"
    OllamaRepository.geminiBaseUrl = "$base/v1beta"
    AppUpdateManager.manifestUrl = "$base/store/update.json"
    return server
}

/**
 * FileProvider caches its roots per authority for the life of the process, but every Robolectric
 * test gets a new data folder: drop the cache so each test's files resolve.
 */
fun forgetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    synchronized(cache.get(null)!!) { (cache.get(null) as HashMap<*, *>).clear() }
}
