/*
 * Button callback that checks the Groq setup by sending a fixed prompt through
 * OllamaRepository.groqGenerate on a background thread. It then reports success or failure in
 * groqTestStatus.
 */
package com.example.hyperautoresponder

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.example.hyperautoresponder.data.OllamaRepository

class GroqTestClick(private val groqTestStatus: MutableState<String>, private val context: Context) : () -> Unit {
    override fun invoke() {
        groqTestStatus.value = "Probando Groq API..."
        val uiHandler = Handler(Looper.getMainLooper())
        // The request runs off the main thread; the result is posted back to the UI thread.
        Thread {
            val reply = try {
                OllamaRepository.groqGenerate(context, "Responde ok")
            } catch (e: Exception) {
                null
            }
            // Any exception, or a null or blank reply, counts as a failure, and a successful reply
            // is cut to its first 80 characters.
            val msg = if (reply.isNullOrBlank()) "Error de conexion o clave invalida" else "Respuesta exitosa: ${reply.take(80)}"
            uiHandler.post { groqTestStatus.value = msg }
        }.start()
    }
}
