/*
 * Logs in by posting the email and password as a JSON object to the server's /auth/login path on
 * the IO dispatcher, and reports every outcome as a LoginResult rather than throwing.
 * saveLoginData is called only when a 200 reply holds a non-empty access_token and a positive
 * user_id. Other statuses take their message from the JSON "detail" field, or from a fallback
 * text, and exceptions become connection errors.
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
 * Attempts to log in to the server with email and password.
 * On success, saves the login data.
 */
suspend fun ServerAuthRepository.login(
    context: Context,
    email: String,
    password: String
): LoginResult = withContext(Dispatchers.IO) {
    // Any exception from building the URL, connecting, writing or reading lands in the outer catch
    // and is returned as a LoginResult.Error carrying the exception message.
    try {
        val serverUrl = getServerUrl(context)
        val url = URL("$serverUrl/auth/login")
        val connection = url.openConnection() as HttpURLConnection

        connection.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            // doOutput has to be true before outputStream is requested, or the request body cannot
            // be written.
            doOutput = true
        }

        // JSONObject escapes quotes and backslashes in the email and password when it is
        // serialised.
        val jsonPayload = JSONObject().apply {
            put("email", email)
            put("password", password)
        }

        // The body is written and closed before responseCode is read. responseCode then blocks
        // until the status line arrives. This writer uses the platform default charset.
        val writer = OutputStreamWriter(connection.outputStream)
        writer.write(jsonPayload.toString())
        writer.flush()
        writer.close()

        val responseCode = connection.responseCode
        // HttpURLConnection throws on inputStream for error statuses, so the body is read from
        // errorStream instead. Any 2xx other than 200, such as 201, is also handled as an error
        // below.
        val inputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream
        } else {
            connection.errorStream
        }

        val response = BufferedReader(InputStreamReader(inputStream)).readText()

        Log.d("HAR", "Response code: $responseCode")
        // The body carries the access token, so only its size is logged
        Log.d("HAR", "Response body length: ${response.length}")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                val jsonResponse = JSONObject(response)
                // optString and optInt return the defaults instead of throwing when a key is
                // missing. For example, {"access_token":"abc"} gives userId 0 and reaches the
                // invalid-response branch, not the catch.
                val token = jsonResponse.optString("access_token", "")
                val userId = jsonResponse.optInt("user_id", 0)

                if (token.isNotEmpty() && userId > 0) {
                    saveLoginData(context, token, userId, email)
                    Log.d("HAR", "Login exitoso: $email")
                    InAppLogRepository.add("HAR", "Login exitoso con servidor: $email")
                    LoginResult.Success("Login exitoso")
                } else {
                    Log.e("HAR", "Token o userId vacío en respuesta")
                    InAppLogRepository.add("HAR", "Error: Token o userId vacío en respuesta")
                    LoginResult.Error("Respuesta del servidor inválida")
                }
            } catch (e: Exception) {
                Log.e("HAR", "Error parseando JSON de login: ${e.message}")
                InAppLogRepository.add("HAR", "Error parseando JSON: ${e.message}")
                LoginResult.Error("Error procesando respuesta del servidor")
            }
        } else {
            // A JSON error body without "detail" yields the generic text with no code. A non-JSON
            // body such as HTML makes JSONObject throw, so a 503 gives "Error de autenticación
            // (código: 503)".
            val errorMsg = try {
                val errorJson = JSONObject(response)
                errorJson.optString("detail", "Error de autenticación")
            } catch (e: Exception) {
                "Error de autenticación (código: $responseCode)"
            }
            Log.e("HAR", "Error de login: $errorMsg")
            InAppLogRepository.add("HAR", "Error de login: $errorMsg")
            LoginResult.Error(errorMsg)
        }
    } catch (e: Exception) {
        Log.e("HAR", "Error de conexión: ${e.message}")
        InAppLogRepository.add("HAR", "Error de conexión: ${e.message}")
        LoginResult.Error("Error de conexión: ${e.message}")
    }
}
