/*
 * Drives MainActivity under Robolectric by tapping and typing into controls found by their visible
 * labels. It then checks the effects in the repositories, in the intents the activity starts, or
 * in texts that appear. Each test starts with empty QA, forbidden-word and media-trigger
 * repositories and a fresh StandInServer, and startStandIn points the app's URLs at that server,
 * so the screen's network calls reach it. tearDown stops the server. The helpers node, tab and
 * waitFor scroll a control into view, switch tabs, and poll until a text shows up.
 */
package com.example.hyperautoresponder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.hyperautoresponder.data.ForbiddenWordsRepository
import com.example.hyperautoresponder.data.MediaTriggerRepository
import com.example.hyperautoresponder.data.MediaTriggerRepository.MediaTrigger
import com.example.hyperautoresponder.data.MediaTriggerRepository.MediaType
import com.example.hyperautoresponder.data.PhoneCallSettingsRepository
import com.example.hyperautoresponder.data.QARepository
import com.example.hyperautoresponder.data.ServerConfig
import com.example.hyperautoresponder.data.SettingsRepository
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The main screen's tabs, used as a user would: by the controls' visible texts. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The rule launches MainActivity before each test, so ctx is the live activity and
     * shadowOf(ctx) sees every intent it starts.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = rule.activity
    private lateinit var server: StandInServer

    @Before fun setUp() {
        // Clearing the three in-memory repositories first keeps rows imported by one test from
        // matching in another.
        QARepository.clear(); ForbiddenWordsRepository.clear(); MediaTriggerRepository.clear()
        server = startStandIn(ctx)
    }

    @After fun tearDown() = server.stop()

    /**
     * Scrolls first, so controls below the visible part of a scrolling tab can be clicked or typed
     * into.
     */
    private fun node(text: String) = rule.onNodeWithText(text).performScrollTo()
    private fun tab(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }
    /**
     * Polls for up to 10 s because server replies arrive asynchronously. With substring = true, a
     * status line that only contains the given text also matches.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun tabsAndActivityButtons() {
        listOf("Inicio", "IA", "Influencers", "Ajustes").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        listOf(
            "Seleccionar apps" to AppsSettingsActivity::class, "Registros de IA" to AILogsActivity::class,
            "Usuarios bloqueados" to BlockedUsersActivity::class, "Contexto de conversaciones" to ConversationContextActivity::class,
            "Modelo local" to LocalModelSelectionActivity::class, "Permisos" to PermissionsActivity::class,
            "Personalidad" to PersonalityActivity::class, "Prueba de llamada" to PhoneCallTestActivity::class,
            "Pruebas" to TestActivity::class, "Actualizaciones" to UpdatesActivity::class,
        ).forEach { (label, cls) ->
            node(label).performClick()
            // nextStartedActivity removes the intent it returns, so each label is checked against
            // its own start only. The label is the assertion message, which names the button that
            // failed.
            assertEquals(label, cls.java.name, shadowOf(ctx).nextStartedActivity.component?.className)
        }
    }

    @Test fun homeSettingsAreStored() {
        // One click flips each switch: the asserts expect global auto-reply to end up off and
        // Telegram to end up on.
        node("Respuesta automática activada").performClick()
        assertFalse(SettingsRepository.isGlobalEnabled(ctx))
        node("Telegram").performClick()
        assertTrue(SettingsRepository.isTelegramEnabled(ctx))
        // A typed number is written through its save button and read back as whole seconds: "30"
        // becomes 30, and "7" becomes 7.
        node("Espera entre respuestas (s)").performTextReplacement("30")
        node("Guardar espera").performClick()
        assertEquals(30, SettingsRepository.getDebounceSeconds(ctx))
        node("Retardo de respuesta (s)").performTextReplacement("7")
        node("Guardar retardo").performClick()
        assertEquals(7, SettingsRepository.getResponseDelaySeconds(ctx))
    }

    @Test fun csvImportsLoadAndAreRemembered() {
        // Writes the text to a file, clicks the button, and answers the document request it
        // started with that file's Uri, as a user pick would. It returns the Uri string so the
        // test can compare it with what the settings remember.
        fun pick(button: String, name: String, text: String): String {
            val uri = Uri.fromFile(File(ctx.filesDir, name).apply { writeText(text) })
            node(button).performClick()
            val req = shadowOf(ctx).nextStartedActivityForResult
            shadowOf(ctx).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
            rule.waitForIdle()
            return "$uri"
        }
        val qa = pick("Importar CSV de preguntas y respuestas", "qa.csv", "hola,Buenas tardes\n")
        val bad = pick("Importar CSV de palabras prohibidas", "bad.csv", "grosería\n")
        val photos = pick("Importar CSV de fotos", "fotos.csv", "precio,precio.jpg\n")
        // The rows written above are read back. "hola" answers "Buenas tardes", "grosería" is
        // found inside a longer sentence, and "precio" inside "¿cuál es el precio?" yields a PHOTO
        // trigger for precio.jpg.
        assertEquals("Buenas tardes", QARepository.findBestReply("hola"))
        assertTrue(ForbiddenWordsRepository.matches("eso es una grosería"))
        assertEquals(MediaTrigger(MediaType.PHOTO, "precio", "precio.jpg"), MediaTriggerRepository.findMatch("¿cuál es el precio?"))
        assertEquals(listOf(qa, bad, photos), listOf(SettingsRepository.getQACsvUri(ctx),
            SettingsRepository.getForbiddenCsvUri(ctx), SettingsRepository.getPhotoTriggersCsvUri(ctx)))
    }

    @Test fun ollamaSettingsTestAndGeneration() {
        // Seeds an unreachable URL and a different model first. The later assert then proves that
        // typing into the fields alone stores the new values, with no save button.
        SettingsRepository.setOllamaBaseUrl(ctx, "http://127.0.0.1:1"); SettingsRepository.setOllamaModel(ctx, "otro")
        tab("IA")
        node("URL del servidor Ollama").performTextReplacement(server.baseUrl)
        node("Modelo").performTextReplacement("llama3")
        assertEquals(server.baseUrl to "llama3", SettingsRepository.getOllamaBaseUrl(ctx) to SettingsRepository.getOllamaModel(ctx))
        node("Probar conexión").performClick()
        // Matched as a substring, since the status line may hold more than this prefix.
        waitFor("OK: conectado a ${server.baseUrl}", substring = true)
        node("Prompt de prueba").performTextReplacement("hola")
        node("Generar respuesta").performClick()
        // The reply has the form [model] Respuesta a: prompt, which shows that both the typed
        // model and the typed prompt reached the server.
        waitFor("[llama3] Respuesta a: hola")
    }

    @Test fun keyCardsSaveAndTestTheirKeys() {
        tab("IA")
        node("Gemini API Key de Google").performTextReplacement("test-key")
        node("Probar Gemini API").performClick()
        waitFor("Respuesta exitosa: [gemini-2.0-flash] Respuesta a: Responde ok")
        // Two nodes show this text, so the second one found is the one typed into.
        rule.onAllNodesWithText("API Key de Groq")[1].performScrollTo().performTextReplacement("test-key")
        node("Probar Groq").performClick()
        waitFor("Respuesta exitosa: [llama-3.3-70b-versatile] Respuesta a: Responde ok")
        node("OpenAI API Key").performTextReplacement("test-key")
        node("Probar OpenAI").performClick()
        waitFor("Respuesta exitosa: [gpt-4o-mini] Respuesta a: Responde ok")
        // Each key is stored as typed. The OpenAI field's key is read back through
        // getPremiumApiKey.
        assertEquals(List(3) { "test-key" }, listOf(SettingsRepository.getGeminiApiKey(ctx),
            SettingsRepository.getGroqApiKey(ctx), SettingsRepository.getPremiumApiKey(ctx)))
    }

    @Test fun loginThenInfluencersAndServerSwitch() {
        tab("Ajustes")
        // A wrong password is tried first, so the same fields are checked for both the rejection
        // message and the success message.
        node("Correo electrónico").performTextReplacement("demo@example.com")
        node("Contraseña").performTextReplacement("mala")
        node("Iniciar sesión").performClick()
        waitFor("Credenciales incorrectas")
        node("Contraseña").performTextReplacement("demo123")
        node("Iniciar sesión").performClick()
        waitFor("Login exitoso")
        node("Usar influencers del servidor").performClick()
        // The switch stores its state at once, before the Influencers tab is opened.
        assertTrue(ServerConfig.isUsingServerInfluencers(ctx))
        tab("Influencers")
        waitFor("Luna")
        rule.onNodeWithText("Max").assertIsDisplayed()
        rule.onNodeWithText("Luna").performClick()
        // Tapping a name stores that influencer's id, which the test expects to be 1 for Luna.
        assertEquals(1, PhoneCallSettingsRepository.getSelectedInfluencerId(ctx))
    }
}
