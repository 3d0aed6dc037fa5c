/*
 * Feeds hand-built WhatsApp notifications to AutoReplyService and reads back what it sends through
 * the notification's reply action. In Robolectric that shows up as a recorded broadcast, whose
 * RemoteInput results hold the reply text or whose EXTRA_STREAM holds a media URI. Replies and log
 * entries arrive asynchronously, so the helpers poll the main looper and the repositories against
 * deadlines. Each test starts from cleared repositories and a fresh StandInServer, then covers one
 * route of the reply pipeline: the Q&A CSV with debounce, forbidden words and blocked senders,
 * media triggers, server influencers, the on-device model, the cloud router and clipboard
 * auto-paste.
 */
package com.example.hyperautoresponder.service

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.example.hyperautoresponder.data.AILogRepository
import com.example.hyperautoresponder.data.BlockedUsersRepository
import com.example.hyperautoresponder.data.ConversationContextRepository
import com.example.hyperautoresponder.data.ForbiddenWordsRepository
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.MediaTriggerRepository
import com.example.hyperautoresponder.data.QARepository
import com.example.hyperautoresponder.data.ServerAuthRepository
import com.example.hyperautoresponder.data.ServerConfig
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.data.login
import com.example.hyperautoresponder.forgetFileProviderRoots
import com.example.hyperautoresponder.startStandIn
import com.example.hyperautoresponder.utils.MediaFileManager
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Notifications from the messaging apps, answered through their reply action as the system would. */
@RunWith(RobolectricTestRunner::class)
class AutoReplyServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StandInServer

    @Before fun setUp() {
        // The repositories are process-wide objects: start every test from an empty state.
        QARepository.clear(); ForbiddenWordsRepository.clear(); MediaTriggerRepository.clear(); InAppLogRepository.clear()
        forgetFileProviderRoots()
        server = startStandIn(app)
    }

    @After fun tearDown() = server.stop()

    /**
     * Each call builds and creates a new service instance; tests that post twice to one service
     * keep the instance returned.
     */
    private fun service() = Robolectric.setupService(AutoReplyService::class.java)

    /**
     * Builds a notification the way a messaging app does. Its reply action has a RemoteInput keyed
     * "reply_text" and a PendingIntent that broadcasts the action "REPLY_<id>" to this package, so
     * each notification's replies can be told apart. The PendingIntent is mutable because the
     * reply text is filled into its intent when it is sent. The id defaults to a new number from
     * the shared counter.
     */
    private fun whatsApp(sender: String, text: String, id: Int = ids.incrementAndGet()): StatusBarNotification {
        val reply = PendingIntent.getBroadcast(app, id, Intent("REPLY_$id").setPackage(app.packageName), PendingIntent.FLAG_MUTABLE)
        val action = Notification.Action.Builder(null, "Responder", reply)
            .addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        val n = Notification.Builder(app, "chat").setContentTitle(sender).setContentText(text).addAction(action).build()
        // The package is com.whatsapp, the title is the sender and the text is the message.
        return StatusBarNotification("com.whatsapp", "com.whatsapp", id, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
    }

    /** The broadcasts the reply action of [sbn] received, waiting up to [ms] for [count] of them. */
    private fun replies(sbn: StatusBarNotification, count: Int = 1, ms: Long = 10_000): List<Intent> {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Idling the main looper runs the work posted to it before the recorded broadcasts are
            // filtered by this notification's action. The loop returns as soon as count broadcasts
            // are seen, or returns what was seen at the deadline, so a test can also assert that
            // no extra reply came.
            shadowOf(Looper.getMainLooper()).idle()
            val sent = shadowOf(app).broadcastIntents.filter { it.action == "REPLY_${sbn.id}" }
            if (sent.size >= count || System.currentTimeMillis() > end) return sent
            Thread.sleep(50)
        }
    }

    /**
     * Reads the text back as a receiving app would, from the RemoteInput results in the sent
     * intent; gives null when there are none, as with a media reply.
     */
    private fun replyText(intent: Intent) = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply_text")?.toString()

    /** The source of the one AI log entry, once the reply has been logged. */
    private fun loggedSource(): String {
        val end = System.currentTimeMillis() + 10_000
        while (AILogRepository.getLogs(app).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        // Waits up to 10 s for the first entry, and single() then also fails if more than one
        // entry was logged.
        return AILogRepository.getLogs(app).single().source
    }

    /**
     * Polls the in-app log for up to 10 s and then asserts, so a missing line fails with its text
     * in the message.
     */
    private fun awaitLog(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!InAppLogRepository.getAll().contains(text) && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue("log should contain '$text'", InAppLogRepository.getAll().contains(text))
    }

    /**
     * Writes a CSV under filesDir, creating subfolders such as audios/ first, and returns its file
     * URI.
     */
    private fun csvFile(name: String, text: String): Uri =
        Uri.fromFile(File(app.filesDir, name).apply { parentFile!!.mkdirs(); writeText(text) })

    /** Posts a WhatsApp message from [sender] to a new service and returns the text of its one reply. */
    private fun answer(sender: String, text: String): String? {
        val sbn = whatsApp(sender, text)
        service().onNotificationPosted(sbn)
        // single() means exactly one reply is expected within the default 10 s wait.
        return replyText(replies(sbn).single())
    }

    @Test fun qaCsvAnswerIsSentLoggedAndRepeatIsDebounced() {
        val svc = service()
        val sbn = whatsApp("Ana", "Juan: Hola")   // group style: the sender prefix is cut
        svc.onNotificationPosted(sbn)
        assertEquals("¡Hola! Gracias por escribir. Te respondo en cuanto pueda.", replyText(replies(sbn).single()))
        assertEquals("CSV", loggedSource())
        // The exchange is stored as two context messages under the title "Ana", not under the cut
        // prefix "Juan".
        assertEquals(2, ConversationContextRepository.getContextMessages(app, "com.whatsapp", "Ana").size)

        // The same notification is posted again to the same service instance.
        svc.onNotificationPosted(sbn)
        awaitLog("Debounce hit")
        // Waits only 0.5 s for a second reply and expects to still find one.
        assertEquals(1, replies(sbn, count = 2, ms = 500).size)
    }

    @Test fun forbiddenWordGetsRefusalAndBlockedSenderGetsNothing() {
        // The forbidden-word list comes from a CSV whose file URI is stored in settings.
        SettingsRepository.setForbiddenCsvUri(app, csvFile("forbidden.csv", "apuesta\n").toString())
        BlockedUsersRepository.addBlockedUser(app, "Spam")
        val blocked = whatsApp("Spam", "Hola")
        service().onNotificationPosted(blocked)
        awaitLog("User Spam is blocked")
        // A short wait is enough because the block has already been logged, and no reply broadcast
        // may exist.
        assertEquals(0, replies(blocked, ms = 300).size)
        val refusal = answer("Beto", "¿hacemos una apuesta?")
        // Any of the five refusal phrasings is accepted, since which one is sent can vary.
        assertTrue(refusal, refusal in listOf("No puedo responder a eso.", "Cambiemos de tema, por favor.",
            "Prefiero no hablar de eso.", "No esta bien responder a eso.", "Sigamos con otra cosa."))
        assertEquals("Forbidden Words", loggedSource())
    }

    @Test fun mediaTriggerSendsItsFile() {
        // The media file sits in filesDir/audios, next to the trigger CSV that maps the word
        // "bienvenida" to it.
        File(app.filesDir, "audios/saludo.mp3").apply { parentFile!!.mkdirs(); writeText("ID3") }
        SettingsRepository.setAudioTriggersCsvUri(app, csvFile("audios/triggers.csv", "bienvenida,saludo.mp3\n").toString())
        val sbn = whatsApp("Carla", "mándame la bienvenida")
        service().onNotificationPosted(sbn)
        @Suppress("DEPRECATION")
        val stream = replies(sbn).single().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertTrue(stream.toString(), stream.toString().endsWith("saludo.mp3"))
        assertEquals("Media AUDIO", loggedSource())
    }

    @Test fun serverInfluencerAnswersForLoggedInUser() {
        // Logs in first because the server refuses influencer calls without a token; with server
        // influencers on, the reply comes from influencer 1, Luna.
        runBlocking { ServerAuthRepository.login(app, "demo@example.com", "demo123") }
        ServerConfig.setUseServerInfluencers(app, true)
        assertEquals("Hola, soy Luna. Sobre \"qué me recomiendas\": ¡gracias por escribirme!", answer("Dani", "qué me recomiendas"))
        assertEquals("Server Influencer", loggedSource())
    }

    @Test fun onDeviceModelAnswersWhenSwitchedOn() {
        SettingsRepository.setOnDeviceEnabled(app, true)
        SettingsRepository.setOllamaSystemPrompt(app, "Instrucciones internas de la tienda")
        val reply = answer("Eva", "necesito ayuda con mi pedido")!!
        // The reply must echo the user's message and must not include the system prompt text.
        assertTrue(reply, reply.contains("necesito ayuda con mi pedido") && !reply.contains("Instrucciones internas"))
        assertEquals("IA On-Device (In-App)", loggedSource())
    }

    @Test fun cloudBackendAnswersAndFailingOneFallsThrough() {
        SettingsRepository.setPremiumApiKey(app, "wrong-key")   // OpenAI refuses it
        SettingsRepository.setGroqApiKey(app, "test-key")
        val reply = answer("Fede", "cuéntame algo")!!
        // OpenAI fails on the wrong key, so Groq answers with the server's "[model] Respuesta a:
        // ..." text. The prompt sent may carry more than the message, so the test checks with
        // contains rather than equals.
        assertTrue(reply, reply.startsWith("[llama-3.3-70b-versatile]") && reply.contains("cuéntame algo"))
        // The test expects this one log label for a router answer even though Groq replied.
        assertEquals("IA Local OllamaServer", loggedSource())
    }

    @Test fun autoPasteSendsTheClipboardFileOnce() {
        // prepareMediaFile gives the photo's URI, which is put on the clipboard as a URI clip.
        val photo = MediaFileManager.prepareMediaFile(app, "foto.jpg", MediaTriggerRepository.MediaType.PHOTO)!!
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newUri(app.contentResolver, "foto", photo))
        val sbn = whatsApp("Gabi", "mándame la foto")
        // simulateAutoPaste works on the notification's reply action directly, with no service
        // involved.
        assertTrue(MediaFileManager.simulateAutoPaste(app, sbn.notification))
        // Waits 1.5 s for a second send and expects to find only one.
        val sent = replies(sbn, count = 2, ms = 1_500)
        assertEquals(1, sent.size)
        @Suppress("DEPRECATION")
        assertEquals(photo, sent.single().getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    /**
     * Shared by all tests so every notification id and reply action is unique within the run.
     */
    companion object { private val ids = AtomicInteger(100) }
}
