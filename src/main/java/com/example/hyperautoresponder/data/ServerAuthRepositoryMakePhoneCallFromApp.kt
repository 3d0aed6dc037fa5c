/*
 * Sends a caller's message and a personality text to the configured server as a multipart POST,
 * and turns the reply into a CallResult that holds either base64 audio or an error text. The work
 * runs on the IO dispatcher. It first sends a probe GET to the same endpoint and only logs the
 * outcome, then writes the two form fields and reads the status and body. The only success path is
 * a 200 status whose JSON has a non-empty audio_base64 field. Every other status, parse failure or
 * exception thrown inside the body becomes CallResult(null, message) and is also recorded through
 * InAppLogRepository, so it is not rethrown to the caller.
 */
package com.example.hyperautoresponder.data

import android.content.Context
import android.util.Log
import com.example.hyperautoresponder.data.ServerAuthRepository.CallResult
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hace una llamada desde la app
 * @param context Contexto de la aplicación
 * @param message Mensaje que entra del caller
 * @param personality Personalidad a usar
 * @return CallResult con audio_base64 si es exitoso, o error
 */
suspend fun ServerAuthRepository.makePhoneCallFromApp(
    context: Context,
    message: String,
    personality: String
): CallResult = withContext(Dispatchers.IO) {
    // Declared outside the try so the finally block can disconnect it on every return or exception
    // path; it stays null if a failure happens before openConnection.
    var connection: HttpURLConnection? = null
    try {
        val serverUrl = getServerUrl(context)
        // Los parámetros van directamente en la URL
        val urlString = "$serverUrl/app/call?response_format=base64&engine=auto"
        
        Log.d("HAR", "=== INICIANDO LLAMADA DESDE APP ===")
        Log.d("HAR", "makePhoneCallFromApp - Server URL: $serverUrl")
        Log.d("HAR", "makePhoneCallFromApp - Full URL: $urlString")
        Log.d("HAR", "makePhoneCallFromApp - Message: $message")
        // The message is logged in full, but for the personality only its length is logged.
        Log.d("HAR", "makePhoneCallFromApp - Personality length: ${personality.length}")
        
        // Primero hacer una prueba simple de conexión
        try {
            Log.d("HAR", "Haciendo prueba de conexión GET...")
            // The probe uses the path without the query string and has its own 5-second connect
            // and read timeouts, so an unreachable server can cost roughly ten extra seconds
            // before the POST is tried.
            val testUrl = URL("$serverUrl/app/call")
            val testConnection = testUrl.openConnection() as HttpURLConnection
            if (testConnection is HttpsURLConnection) {
                configureHttpsConnection(testConnection)
            }
            testConnection.requestMethod = "GET"
            testConnection.connectTimeout = 5000
            testConnection.readTimeout = 5000
            // Reading responseCode is what actually sends the GET. Any status, even 404 or 405,
            // counts as a passing probe, because only exceptions reach the catch.
            val testResponseCode = testConnection.responseCode
            Log.d("HAR", "Prueba GET exitosa - Response code: $testResponseCode")
            testConnection.disconnect()
        } catch (testError: Exception) {
            // A failed probe never stops the call; the POST below runs anyway.
            Log.e("HAR", "Prueba GET falló: ${testError.javaClass.simpleName} - ${testError.message}")
            Log.e("HAR", "Stack trace: ${testError.stackTraceToString()}")
            // Continuar de todas formas
        }
        
        Log.d("HAR", "Creando URL para POST...")
        val url = URL(urlString)
        
        Log.d("HAR", "Abriendo conexión POST...")
        connection = url.openConnection() as HttpURLConnection
        
        // Si es una conexión HTTPS, configurar SSL para aceptar certificados (incluyendo autofirmados)
        if (connection is HttpsURLConnection) {
            Log.d("HAR", "Configurando SSL para aceptar todos los certificados...")
            configureHttpsConnection(connection)
        }
        
        Log.d("HAR", "Configurando conexión...")
        connection.requestMethod = "POST"
        // The boundary in this header must match the string written at the part delimiters byte
        // for byte, otherwise the server cannot split the parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW")
        connection.setRequestProperty("X-App-Request", "true")  // Header para identificar
        // doOutput must be set before outputStream is requested; it turns on sending a request
        // body.
        connection.doOutput = true
        // With 30 seconds for connect and 30 for each read, a server that stays silent longer ends
        // in SocketTimeoutException, which the matching catch below handles.
        connection.connectTimeout = 30000  // 30 segundos
        connection.readTimeout = 30000    // 30 segundos
        
        // Crear el body multipart sin parámetros de query
        Log.d("HAR", "Escribiendo datos...")
        val boundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW"
        // Asking for outputStream opens the connection, so host, connect and SSL errors usually
        // surface here and go straight to the outer catch blocks.
        val writer = OutputStreamWriter(connection.outputStream, "UTF-8")
        try {
            // Each part is "--" plus the boundary, its headers, a blank line, the value and CRLF,
            // and the closing delimiter adds a trailing "--". For example, message "Hola" is
            // written as the delimiter line, two header lines, an empty line, then "Hola\r\n".
            writer.append("--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"message\"\r\n")
            writer.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
            writer.append("$message\r\n")
            writer.append("--$boundary\r\n")
            writer.append("Content-Disposition: form-data; name=\"personality\"\r\n")
            writer.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
            writer.append("$personality\r\n")
            writer.append("--$boundary--\r\n")
            writer.flush()
        } finally {
            // Closing the writer ends the request body, which must happen before responseCode is
            // read.
            writer.close()
        }
        
        Log.d("HAR", "Datos enviados, esperando respuesta...")
        
        // Leer respuesta
        Log.d("HAR", "Leyendo código de respuesta...")
        val responseCode: Int
        val response: String
        try {
            // HttpURLConnection returns -1 here when the reply is not valid HTTP, which is checked
            // after this block.
            responseCode = connection.responseCode
            Log.d("HAR", "makePhoneCallFromApp - Response code: $responseCode")
            
            // Only exactly 200 reads the normal stream. Any other status, including other 2xx
            // codes, reads errorStream and is treated as a failure below.
            val inputStream = if (responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            
            // Sin error stream no hay cuerpo de respuesta
            response = if (inputStream == null) {
                ""
            } else {
                // readText consumes the whole body into one string, so a large base64 payload is
                // held fully in memory.
                BufferedReader(InputStreamReader(inputStream, "UTF-8")).readText()
            }
            
            Log.d("HAR", "makePhoneCallFromApp - Response body length: ${response.length}")
            Log.d("HAR", "makePhoneCallFromApp - Response body (first 500 chars): ${response.take(500)}")
            
        } catch (e: Exception) {
            Log.e("HAR", "Error leyendo respuesta: ${e.javaClass.simpleName} - ${e.message}")
            Log.e("HAR", "Stack trace: ${e.stackTraceToString()}")
            // Intentar leer el error stream
            try {
                // The second read of errorStream only feeds the log; the original exception is
                // rethrown afterwards and lands in the matching outer catch, which builds the
                // returned error.
                val errorStream = connection.errorStream
                if (errorStream != null) {
                    val errorResponse = BufferedReader(InputStreamReader(errorStream, "UTF-8")).readText()
                    Log.e("HAR", "Error stream content: ${errorResponse.take(500)}")
                }
            } catch (e2: Exception) {
                Log.e("HAR", "No se pudo leer error stream: ${e2.message}")
            }
            throw e // Re-lanzar la excepción original
        }
        
        // Si responseCode es -1, hubo un error de conexión
        if (responseCode == -1) {
            // Returns early with a fixed text and no server body, and the finally block still
            // disconnects.
            val errorMsg = "No se pudo obtener código de respuesta del servidor. Posible problema de conexión SSL o red."
            Log.e("HAR", errorMsg)
            InAppLogRepository.add("HAR", "Error: No se pudo conectar al servidor o leer respuesta")
            return@withContext CallResult(null, errorMsg)
        }
        
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                // An empty or non-JSON body makes JSONObject throw, which the catch below turns
                // into an "Error parseando JSON" result.
                val jsonResponse = JSONObject(response)
                // A missing key and an empty string both give "", so both take the failure branch.
                val audioBase64 = jsonResponse.optString("audio_base64", "")
                if (audioBase64.isNotEmpty()) {
                    Log.d("HAR", "Audio base64 recibido desde app: ${audioBase64.length} caracteres")
                    InAppLogRepository.add("HAR", "Audio base64 recibido desde app: ${audioBase64.length} caracteres")
                    
                    return@withContext CallResult(audioBase64, null)
                } else {
                    // Only the first 200 characters of the body go into the error message, to keep
                    // the returned text short.
                    val errorDetail = response.take(200) // Primeros 200 caracteres
                    val errorMsg = "No se recibió audio_base64 en la respuesta (código: $responseCode). Response: $errorDetail"
                    Log.e("HAR", errorMsg)
                    InAppLogRepository.add("HAR", "Error: No se recibió audio_base64 desde app (código: $responseCode). Response: $errorDetail")
                    return@withContext CallResult(null, errorMsg)
                }
            } catch (e: Exception) {
                val errorMsg = "Error parseando JSON: ${e.message}. Response: ${response.take(500)}"
                Log.e("HAR", errorMsg)
                Log.e("HAR", "Response que causó el error: ${response.take(500)}")
                InAppLogRepository.add("HAR", "Error parseando JSON desde app: ${e.message}")
                return@withContext CallResult(null, errorMsg)
            }
        } else {
            val errorMsg = try {
                val jsonResponse = JSONObject(response)
                // The field "detail" wins, then "error", then a fixed text. For example,
                // {"detail":"x"} gives "x", {"error":"y"} gives "y" and {} gives "Error del
                // servidor". A plain-text 500 body "Oops" fails to parse and gives "Error del
                // servidor (código: 500). Response: Oops".
                jsonResponse.optString("detail", jsonResponse.optString("error", "Error del servidor"))
            } catch (e: Exception) {
                if (response.isNotEmpty()) {
                    "Error del servidor (código: $responseCode). Response: ${response.take(500)}"
                } else {
                    "Error del servidor (código: $responseCode). No se recibió respuesta del servidor."
                }
            }
            
            // The returned message and the in-app log carry the same text, while the full body, up
            // to 1000 characters, goes only to Logcat.
            Log.e("HAR", "Error en llamada desde app (código $responseCode): $errorMsg")
            if (response.isNotEmpty()) {
                Log.e("HAR", "Response completa: ${response.take(1000)}")
            }
            InAppLogRepository.add("HAR", "Error en llamada desde app (código $responseCode): $errorMsg")
            return@withContext CallResult(null, errorMsg)
        }
        
    } catch (e: SSLException) {
        // Error de SSL específicamente
        val errorMsg = "ERROR SSL: Problema con el certificado SSL. URL: ${getServerUrl(context)}. Error: ${e.message}"
        // The four specific network exceptions are caught before the general Exception so each
        // maps to its own message. The SSL, host and connect messages embed the server URL,
        // obtained by calling getServerUrl again.
        Log.e("HAR", errorMsg)
        Log.e("HAR", "Stack trace: ${e.stackTraceToString()}")
        InAppLogRepository.add("HAR", "Error SSL: Problema con certificado - ${e.message}")
        return@withContext CallResult(null, errorMsg)
    } catch (e: UnknownHostException) {
        // Error de resolución de host
        val errorMsg = "ERROR: No se puede resolver el host. URL: ${getServerUrl(context)}. Error: ${e.message}"
        Log.e("HAR", errorMsg)
        InAppLogRepository.add("HAR", "Error de conexión: No se puede resolver el host - ${e.message}")
        return@withContext CallResult(null, errorMsg)
    } catch (e: ConnectException) {
        // Error de conexión
        val errorMsg = "ERROR: No se puede conectar al servidor. URL: ${getServerUrl(context)}. Error: ${e.message}"
        Log.e("HAR", errorMsg)
        InAppLogRepository.add("HAR", "Error de conexión: No se puede conectar al servidor - ${e.message}")
        return@withContext CallResult(null, errorMsg)
    } catch (e: SocketTimeoutException) {
        // Error de timeout
        val errorMsg = "ERROR: Timeout esperando respuesta del servidor. Error: ${e.message}"
        // Unlike the other network cases, this message omits the URL.
        Log.e("HAR", errorMsg)
        InAppLogRepository.add("HAR", "Error de conexión: Timeout - ${e.message}")
        return@withContext CallResult(null, errorMsg)
    } catch (e: Exception) {
        // Cualquier otro error
        val errorMsg = "ERROR GENERAL: ${e.javaClass.simpleName} - ${e.message}. Stack trace: ${e.stackTraceToString().take(500)}"
        // The returned text embeds up to 500 characters of the stack trace, so callers that show
        // it may receive long strings.
        Log.e("HAR", errorMsg)
        Log.e("HAR", "Stack trace completo: ${e.stackTraceToString()}")
        InAppLogRepository.add("HAR", "Error en makePhoneCallFromApp: ${e.javaClass.simpleName} - ${e.message}")
        return@withContext CallResult(null, errorMsg)
    } finally {
        // Runs after every return@withContext as well as after exceptions, so the POST connection
        // is always released.
        connection?.disconnect()
    }
}
