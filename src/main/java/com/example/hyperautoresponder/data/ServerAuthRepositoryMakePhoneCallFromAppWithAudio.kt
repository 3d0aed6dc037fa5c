/*
 * Uploads a recorded audio file and a personality text as a two-part multipart form to the
 * server's /app/call endpoint, and returns a CallResult. On success it holds the base64 reply
 * audio with a null message; otherwise it holds null audio with an error text. The request carries
 * an X-App-Request header instead of a bearer token. HTTPS connections first go through
 * configureHttpsConnection. The body mixes a UTF-8 writer for boundaries and part headers with raw
 * byte writes for the audio on the same stream, so the writer is flushed before each switch. The
 * connection is disconnected in finally on every path.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends an audio file and personality to the app endpoint and returns the base64 audio reply.
 */
suspend fun ServerAuthRepository.makePhoneCallFromAppWithAudio(
    context: Context,
    audioFile: File,
    personality: String
): ServerAuthRepository.CallResult = withContext(Dispatchers.IO) {
    // Declared outside the try so the finally block can still reach it when setup or reading
    // throws.
    var connection: HttpURLConnection? = null
    try {
        val serverUrl = getServerUrl(context)
        val url = "$serverUrl/app/call?response_format=base64&engine=auto"
        Log.d("HAR", "=== ENVIANDO AUDIO DESDE APP ===")
        Log.d("HAR", "makePhoneCallFromAppWithAudio - Server URL: $serverUrl")
        Log.d("HAR", "makePhoneCallFromAppWithAudio - Full URL: $url")
        Log.d("HAR", "makePhoneCallFromAppWithAudio - Audio file: ${audioFile.absolutePath}")
        Log.d("HAR", "makePhoneCallFromAppWithAudio - Personality length: ${personality.length}")

        val connUrl = URL(url)
        connection = connUrl.openConnection() as HttpURLConnection

        // Only HTTPS connections are configured; plain http connections skip this step.
        if (connection is HttpsURLConnection) {
            configureHttpsConnection(connection)
        }

        connection.apply {
            requestMethod = "POST"
            setRequestProperty("X-App-Request", "true")
            doOutput = true
            // Both limits are 60000 ms. A slower server raises SocketTimeoutException, which the
            // outer catch reports as "ERROR: SocketTimeoutException - …".
            connectTimeout = 60000
            readTimeout = 60000
        }

        // The whole file is read into memory before sending. A missing file throws here and yields
        // "ERROR: FileNotFoundException - …".
        val audioBytes = audioFile.readBytes()
        val boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
        // The server splits the parts by the boundary that this header names.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Requesting outputStream connects, so every request header must already be set above this
        // line. Setting one afterwards throws IllegalStateException.
        val outputStream = connection.outputStream
        val writer = OutputStreamWriter(outputStream, "UTF-8")

        try {
            writer.append("--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"audio\"; filename=\"${audioFile.name}\"\r\n")
            // The audio part is always declared as audio/3gpp, whatever the file's name or
            // extension.
            writer.append("Content-Type: audio/3gpp\r\n\r\n")
            // This flush pushes the buffered header text out before the raw bytes. Without it, the
            // headers would reach the stream after the audio.
            writer.flush()

            // The audio goes straight to the byte stream, bypassing the charset encoder, so the
            // binary data is not altered.
            outputStream.write(audioBytes)
            outputStream.flush()

            // The CRLF ends the audio data, and the next boundary begins the personality part.
            writer.append("\r\n")
            writer.append("--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"personality\"\r\n")
            writer.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
            writer.append("$personality\r\n")
            // The closing boundary carries a trailing "--" to mark the end of the form.
            writer.append("--$boundary--\r\n")
            writer.flush()
        } finally {
            // Closing the writer also closes the underlying output stream. Doing it in finally
            // closes the stream even when a write throws.
            writer.close()
        }

        Log.d("HAR", "Audio enviado, esperando respuesta...")

        // Reading responseCode waits, up to readTimeout, for the server's status line.
        val responseCode = connection.responseCode
        Log.d("HAR", "makePhoneCallFromAppWithAudio - Response code: $responseCode")

        val inputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        // Unlike the other calls, the reply is decoded explicitly as UTF-8.
        val response = BufferedReader(InputStreamReader(inputStream, "UTF-8")).readText()

        Log.d("HAR", "makePhoneCallFromAppWithAudio - Response body length: ${response.length}")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                val jsonResponse = JSONObject(response)
                val audioBase64 = jsonResponse.optString("audio_base64", "")
                if (audioBase64.isNotEmpty()) {
                    Log.d("HAR", "Audio base64 recibido desde app: ${audioBase64.length} caracteres")
                    ServerAuthRepository.CallResult(audioBase64, null)
                } else {
                    val errorMsg = "No se recibió audio_base64 en la respuesta (código: $responseCode)"
                    Log.e("HAR", errorMsg)
                    ServerAuthRepository.CallResult(null, errorMsg)
                }
            } catch (e: Exception) {
                val errorMsg = "Error parseando JSON: ${e.message}"
                Log.e("HAR", errorMsg)
                ServerAuthRepository.CallResult(null, errorMsg)
            }
        } else {
            // A JSON body without "detail" gives "Error del servidor". A non-JSON body adds the
            // code, for example "Error del servidor (código: 500)".
            val errorMsg = try {
                val errorJson = JSONObject(response)
                errorJson.optString("detail", "Error del servidor")
            } catch (e: Exception) {
                "Error del servidor (código: $responseCode)"
            }
            Log.e("HAR", "Error en llamada con audio desde app (código $responseCode): $errorMsg")
            ServerAuthRepository.CallResult(null, errorMsg)
        }
    } catch (e: Exception) {
        // The message combines the exception's simple class name and its message, for example
        // "ERROR: UnknownHostException - …", so the caller can tell the kinds of failure apart.
        val errorMsg = "ERROR: ${e.javaClass.simpleName} - ${e.message}"
        Log.e("HAR", errorMsg)
        ServerAuthRepository.CallResult(null, errorMsg)
    } finally {
        // The ?. skips disconnect when the exception came before the connection was opened.
        connection?.disconnect()
    }
}
