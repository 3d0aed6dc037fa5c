/*
 * Lets a WebView page send a message that is forwarded, together with a system prompt from
 * settings, to a server, and passes the reply back to the page. The call goes to the main thread,
 * then to an IO coroutine for the settings read and server request, then to the WebView's thread
 * to run script. The WebView is read from the shared state only once a reply exists.
 */
package com.example.hyperautoresponder.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * If webViewRef holds null when a reply arrives, the reply is dropped.
 */
class AudioBridge(
    private val appContext: Context,
    private val webViewRef: MutableState<WebView?>
) {

    @JavascriptInterface
    fun generateAudio(message: String) {
        Handler(Looper.getMainLooper()).post {
            val scope = CoroutineScope(Dispatchers.IO)
            
            scope.launch {
                try {
                    // 1. Obtenemos el prompt del sistema
                    val prompt = SettingsRepository.getOllamaSystemPrompt(appContext)
                    
                    // 2. Consultamos al servidor
                    val response = sendMessageToHyperserver(appContext, prompt, message)
                    
                    // A null reply sends nothing to the page.
                    if (response != null) {
                        // 3. Preparamos el texto para que el navegador no de error de sintaxis
                        val safeResponse = response
                            .replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r")

                        // 4. Enviamos la respuesta a window.onAudioGenerated, si existe
                        val web = webViewRef.value
                        // WebView solo admite llamadas desde el hilo principal
                        web?.post {
                            // The reply is placed inside a single-quoted JavaScript string.
                            // Backslashes are doubled first, so the escapes added for quotes and
                            // line breaks are not doubled again. For example, it's becomes it\'s.
                            web.evaluateJavascript(
                                "if (typeof window.onAudioGenerated === 'function') { window.onAudioGenerated('$safeResponse'); }",
                                null
                            )
                        }
                    }
                } catch (e: Exception) {
                    // On failure the page callback is never invoked; only a log line is written.
                    Log.e("HAR", "Error generando audio: ${e.message}")
                }
            }
        }
    }
}
