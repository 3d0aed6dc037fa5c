/*
 * Checks the AI router against a fresh StandInServer started before each test and stopped after
 * it, whose AI endpoints all reply "[model] Respuesta a: prompt", so each expected string names
 * the backend that answered. By default the server accepts only the key "test-key" and lists only
 * the Ollama model "llama3". Within a test the settings changes build on one another, so each
 * assertion depends on every change made before it.
 */
package com.example.hyperautoresponder.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.hyperautoresponder.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The AI router: which backend answers, in which order, and what the AI tab and key cards show. */
@RunWith(RobolectricTestRunner::class)
class OllamaRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StandInServer

    @Before fun setUp() { server = startStandIn(app) }
    @After fun tearDown() = server.stop()

    /**
     * Every router call sends the same prompt "hola", so the expected texts differ only in their
     * model tag.
     */
    private fun answer() = OllamaRepository.generate(app, "hola")

    @Test fun routerTriesOpenAiGroqGeminiOllamaInOrderAndFallsThrough() {
        SettingsRepository.setPremiumApiKey(app, "test-key")
        SettingsRepository.setGroqApiKey(app, "test-key")
        SettingsRepository.setGeminiApiKey(app, "test-key")
        // With all three keys valid and nothing switched off, OpenAI is tried first and answers.
        assertEquals("[gpt-4o-mini] Respuesta a: hola", answer())
        SettingsRepository.setOpenAIEnabled(app, false)
        assertEquals("[llama-3.3-70b-versatile] Respuesta a: hola", answer())
        SettingsRepository.setGroqApiKey(app, "revoked-key")      // refused: falls through to Gemini
        assertEquals("[gemini-2.0-flash] Respuesta a: hola", answer())
        SettingsRepository.setGeminiApiKey(app, "")               // no key: skipped
        assertEquals("[llama3] Respuesta a: hola", answer())
        SettingsRepository.setOllamaModel(app, "mistral")         // Ollama lacks it: nobody answers
        assertNull(answer())
    }

    @Test fun disabledBackendIsSkippedEvenWithItsKey() {
        SettingsRepository.setGroqApiKey(app, "test-key")
        SettingsRepository.setGroqEnabled(app, false)
        assertEquals("[llama3] Respuesta a: hola", answer())
    }

    @Test fun aiTabAndKeyCardTextsSpellOutErrors() {
        SettingsRepository.setOllamaModel(app, "mistral")
        // The server lists only llama3, so the tag check still reports a working connection to
        // baseUrl but names the missing "mistral".
        assertEquals("OK: conectado a ${server.baseUrl}. Modelos: llama3 (el modelo 'mistral' no está instalado)", OllamaRepository.testTags(app))
        // The server's Ollama 404 body is {"error": "model 'mistral' not found"}, and the detailed
        // text carries it after the status code.
        assertEquals("ERROR: HTTP 404: model 'mistral' not found", OllamaRepository.generateDetailed(app, "hola"))
        SettingsRepository.setGeminiApiKey(app, "bad")
        assertTrue(OllamaRepository.geminiGenerateDetailed(app, "hola").startsWith("Error: HTTP 400: API key not valid"))
        SettingsRepository.setGroqApiKey(app, "bad")
        // Groq gets a 401 for the bad key, and this plain call gives null rather than an error
        // text.
        assertNull(OllamaRepository.groqGenerate(app, "hola"))
        // With the server stopped the connection itself fails, so the tag check gives an error
        // instead of the model list.
        server.stop()
        assertTrue(OllamaRepository.testTags(app).startsWith("ERROR: "))
    }
}
