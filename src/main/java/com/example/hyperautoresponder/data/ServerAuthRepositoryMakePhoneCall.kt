/*
 * Asks the server to answer a text message as an influencer by posting the message as a single
 * multipart field to /influencers/{id}/call, and returns the base64 audio string from the JSON
 * reply. The work runs on the IO dispatcher. Every failure returns null, so the caller only learns
 * that the call failed. The reason is written to Log and InAppLogRepository, except when no access
 * token is stored, which returns null silently.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Initiates a phone call via the influencer endpoint and returns base64 audio.
 */
suspend fun ServerAuthRepository.makePhoneCall(
    context: Context,
    influencerId: Int,
    message: String
): String? = withContext(Dispatchers.IO) {
    try {
        val serverUrl = getServerUrl(context)
        // Without a stored access token the function returns null before any network work.
        val token = getAccessToken(context) ?: return@withContext null

        // The query asks for the audio as base64 inside a JSON reply. The influencerId is placed
        // directly in the path.
        val url = URL("$serverUrl/influencers/$influencerId/call?response_format=base64&engine=auto")
        val connection = url.openConnection() as HttpURLConnection

        connection.apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            // The boundary named in this header must match the one written into the body below.
            // They are separate literals, so changing one means changing the other.
            setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
            doOutput = true
        }

        val boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
        // The explicit UTF-8 writer encodes non-ASCII characters in the message as UTF-8.
        val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
        // Multipart layout: an opening boundary line, the part header, a blank line, the value,
        // then the closing boundary, which ends with "--".
        writer.append("--$boundary\r\n")
        writer.append("Content-Disposition: form-data; name=\"message\"\r\n\r\n")
        writer.append("$message\r\n")
        writer.append("--$boundary--\r\n")
        writer.flush()
        writer.close()

        val responseCode = connection.responseCode
        // As in login, non-200 bodies come from errorStream because inputStream throws for error
        // statuses.
        val inputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        // The reply is decoded with the platform default charset.
        val response = BufferedReader(InputStreamReader(inputStream)).readText()

        Log.d("HAR", "Phone call response code: $responseCode")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                val jsonResponse = JSONObject(response)
                // A reply without audio_base64 gives an empty string through optString and is
                // treated as a failure, not as a parse error.
                val audioBase64 = jsonResponse.optString("audio_base64", "")
                if (audioBase64.isNotEmpty()) {
                    Log.d("HAR", "Audio base64 recibido: ${audioBase64.length} caracteres")
                    InAppLogRepository.add("HAR", "Audio base64 recibido: ${audioBase64.length} caracteres")
                    audioBase64
                } else {
                    Log.e("HAR", "No se recibió audio_base64 en la respuesta")
                    InAppLogRepository.add("HAR", "Error: No se recibió audio_base64")
                    null
                }
            } catch (e: Exception) {
                Log.e("HAR", "Error parseando JSON de llamada: ${e.message}")
                InAppLogRepository.add("HAR", "Error parseando JSON: ${e.message}")
                null
            }
        } else {
            // The server's "detail" text, or the fallback with the status code, is only logged.
            // The caller still receives null.
            val errorMsg = try {
                val errorJson = JSONObject(response)
                errorJson.optString("detail", "Error del servidor")
            } catch (e: Exception) {
                "Error del servidor (código: $responseCode)"
            }
            Log.e("HAR", "Error en llamada: $errorMsg")
            InAppLogRepository.add("HAR", "Error en llamada: $errorMsg")
            null
        }
    } catch (e: Exception) {
        Log.e("HAR", "Error en makePhoneCall: ${e.message}")
        InAppLogRepository.add("HAR", "Error en makePhoneCall: ${e.message}")
        null
    }
}
