/*
 * STAND-IN, not the real services: one small HTTP server that imitates every server the app talks
 * to, so the app can be tried and tested without the Internet or accounts:
 *  - Ollama (/api/tags, /api/generate),
 *  - OpenAI-style chat completions as Groq and OpenAI serve them (any path ending in /chat/completions),
 *  - Gemini generateContent (/v1beta/models/{model}:generateContent?key=KEY),
 *  - the app's own server (/auth/login, /influencers, /influencers/{id}/chat, /influencers/{id}/call, /app/call),
 *  - the update store (/store/update.json, /store/app.apk).
 * Tests and the README start it on a free loopback port (127.0.0.1 only) and point the app's base
 * URLs at `baseUrl`. Answers are built from each request (model + prompt, influencer + message),
 * never a fixed text; the audio is a generated tone WAV. Only the JDK and org.json are used.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StandInServer(
    val ollamaModels: List<String> = listOf("llama3"),
    val apiKeys: Set<String> = setOf("test-key"),
    val users: Map<String, String> = mapOf("demo@example.com" to "demo123"),
    val influencers: List<Pair<String, String>> = listOf("Luna" to "Astróloga", "Max" to "Coach de fitness"),
    val storeVersionCode: Int = 11,
    val storeVersionName: String = "2.0",
    val storeChangelog: String = "Versión de prueba servida por el stand-in",
) {
    private var server: HttpServer? = null
    private val tokens = ConcurrentHashMap.newKeySet<String>()   // tokens issued by /auth/login
    private val random = SecureRandom()

    val port: Int get() = server?.address?.port ?: error("StandInServer not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1:[port] (0 = a free port) and starts serving. */
    fun start(port: Int = 0): StandInServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, if (e is JSONException) 422 else 500, JSONObject().put("detail", e.toString()))
            } finally {
                ex.close()
            }
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = ex.requestBody.readBytes()
        val call = Regex("/influencers/(\\d+)/(chat|call)").matchEntire(path)
        when {
            // Each entry carries only name and model, without the size, digest, modified_at and
            // details that Ollama also returns.
            path == "/api/tags" -> send(ex, 200, JSONObject().put("models",
                JSONArray(ollamaModels.map { JSONObject().put("name", it).put("model", it) })))
            path == "/api/generate" && post -> ollamaGenerate(ex, JSONObject(String(body, Charsets.UTF_8)))
            path.endsWith("/chat/completions") && post -> chatCompletions(ex, JSONObject(String(body, Charsets.UTF_8)))
            path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") && post ->
                gemini(ex, path.removePrefix("/v1beta/models/").removeSuffix(":generateContent"), JSONObject(String(body, Charsets.UTF_8)))
            path == "/auth/login" && post -> login(ex, JSONObject(String(body, Charsets.UTF_8)))
            path == "/influencers" && !post -> if (authorized(ex)) send(ex, 200, influencerList()) else unauthorized(ex)
            call != null && post -> influencerCall(ex, call.groupValues[1].toInt(), call.groupValues[2], body)
            path == "/app/call" && post -> appCall(ex, body)
            path == "/app/call" -> send(ex, 405, JSONObject().put("detail", "Method Not Allowed"))
            path == "/store/update.json" -> send(ex, 200, JSONObject()
                .put("versionCode", storeVersionCode).put("versionName", storeVersionName)
                .put("changelog", storeChangelog).put("apkUrl", "$baseUrl/store/app.apk"))
            path == "/store/app.apk" -> sendBytes(ex, 200, "application/vnd.android.package-archive", fakeApk())
            else -> send(ex, 404, JSONObject().put("detail", "Not Found"))
        }
    }

    // ---- AI backends ----

    /** The reply text every AI backend gives: built from the model and the prompt. */
    private fun answer(model: String, prompt: String) = "[$model] Respuesta a: $prompt"

    private fun ollamaGenerate(ex: HttpExchange, req: JSONObject) {
        val model = req.optString("model")
        if (model !in ollamaModels) return send(ex, 404, JSONObject().put("error", "model '$model' not found"))
        // Always sends one JSON object with done set to true. Real Ollama streams line-delimited
        // chunks unless the request sets stream to false; here that field and all options are
        // ignored.
        send(ex, 200, JSONObject().put("model", model)
            .put("response", answer(model, req.optString("prompt"))).put("done", true))
    }

    private fun chatCompletions(ex: HttpExchange, req: JSONObject) {
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (key !in apiKeys) return send(ex, 401, JSONObject().put("error",
            JSONObject().put("message", "Invalid API Key").put("type", "invalid_request_error")))
        val messages = req.optJSONArray("messages") ?: JSONArray()
        // Only the last user message becomes the prompt, and system and earlier turns are dropped,
        // while the real services read all messages.
        val prompt = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        // Any model name is accepted and no usage counts are returned, unlike OpenAI and Groq,
        // which reject an unknown model.
        val model = req.optString("model")
        val message = JSONObject().put("role", "assistant").put("content", answer(model, prompt))
        send(ex, 200, JSONObject().put("id", "chatcmpl-${newToken().take(12)}").put("object", "chat.completion")
            .put("model", model).put("choices", JSONArray().put(JSONObject().put("index", 0)
                .put("message", message).put("finish_reason", "stop"))))
    }

    private fun gemini(ex: HttpExchange, model: String, req: JSONObject) {
        // The key is read only from the query string; the Gemini API also accepts it in the
        // x-goog-api-key header, which is ignored here.
        if (query(ex)["key"] !in apiKeys) return send(ex, 400, JSONObject().put("error", JSONObject().put("code", 400)
            .put("message", "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT")))
        val contents = req.optJSONArray("contents") ?: JSONArray()
        // Only the text parts of the last content entry form the prompt, and any model name is
        // accepted. Gemini uses every turn and systemInstruction, and rejects unknown models.
        val parts = if (contents.length() == 0) JSONArray()
            else contents.getJSONObject(contents.length() - 1).optJSONArray("parts") ?: JSONArray()
        val prompt = (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
        val content = JSONObject().put("role", "model")
            .put("parts", JSONArray().put(JSONObject().put("text", answer(model, prompt))))
        send(ex, 200, JSONObject().put("candidates",
            JSONArray().put(JSONObject().put("content", content).put("finishReason", "STOP"))))
    }

    // ---- the app's own server ----

    private fun login(ex: HttpExchange, req: JSONObject) {
        val email = req.optString("email")
        val expected = users[email]
        if (expected == null || expected != req.optString("password"))
            return send(ex, 401, JSONObject().put("detail", "Credenciales incorrectas"))
        val token = newToken().also { tokens.add(it) }
        send(ex, 200, JSONObject().put("access_token", token).put("token_type", "bearer")
            .put("user_id", users.keys.indexOf(email) + 1))
    }

    private fun authorized(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { it in tokens } == true

    private fun unauthorized(ex: HttpExchange) = send(ex, 401, JSONObject().put("detail", "No autenticado"))

    private fun influencerList() = JSONArray(influencers.mapIndexed { i, (name, bio) ->
        JSONObject().put("id", i + 1).put("name", name).put("photo_url", JSONObject.NULL)
            .put("biography", bio).put("agenda", "$name atiende de lunes a viernes, de 10:00 a 18:00")
    })

    private fun influencerCall(ex: HttpExchange, id: Int, action: String, body: ByteArray) {
        if (!authorized(ex)) return unauthorized(ex)
        val name = influencers.getOrNull(id - 1)?.first
            ?: return send(ex, 404, JSONObject().put("detail", "Influencer no encontrado"))
        if (action == "chat") {
            val message = JSONObject(String(body, Charsets.UTF_8)).optString("message")
            return send(ex, 200, JSONObject().put("response", "Hola, soy $name. Sobre \"$message\": ¡gracias por escribirme!"))
        }
        val message = multipart(ex, body)["message"]?.toString(Charsets.UTF_8)
            ?: return send(ex, 422, JSONObject().put("detail", "Falta el campo 'message'"))
        send(ex, 200, JSONObject().put("audio_base64", wavBase64(message.length * 0.05)))
    }

    private fun appCall(ex: HttpExchange, body: ByteArray) {
        val parts = multipart(ex, body)
        val audio = parts["audio"]
        val message = parts["message"]?.toString(Charsets.UTF_8)
        val seconds = when {
            audio != null -> audio.size / 2000.0          // ~AMR-NB 3gpp byte rate
            message != null -> message.length * 0.05
            else -> return send(ex, 422, JSONObject().put("detail", "Falta 'message' o 'audio'"))
        }
        send(ex, 200, JSONObject().put("audio_base64", wavBase64(seconds)))
    }

    /**
     * Splits a multipart/form-data body into name -> bytes, by the boundary its Content-Type
     * names; without one, as a form server does, nothing is read.
     */
    private fun multipart(ex: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)   // 1 byte = 1 char, so file bytes survive
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.trim('"')?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
            val headers = part.removePrefix("\r\n").substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    // ---- helpers ----

    private fun newToken() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, json: Any) =
        sendBytes(ex, code, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))

    private fun sendBytes(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A tiny ZIP (an APK is a ZIP) naming the version, as the store's download. */
    private fun fakeApk(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("standin.txt"))
            zip.write("Stand-in APK $storeVersionName ($storeVersionCode)".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    /** 16-bit mono PCM WAV at 8 kHz: a soft 440 Hz tone of [seconds], kept between 0.2 s and 5 s. */
    private fun wavBase64(seconds: Double): String {
        val rate = 8000
        val n = (seconds.coerceIn(0.2, 5.0) * rate).toInt()
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((3000 * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        return Base64.getEncoder().encodeToString(b.array())
    }
}

/** Starts the stand-in on args[0] (default 8765), prints its base URL and runs until killed. */
fun main(args: Array<String>) {
    val server = StandInServer().start(args.firstOrNull()?.toInt() ?: 8765)
    println(server.baseUrl)
    Thread.currentThread().join()
}
