package com.example.hyperautoresponder.data

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.example.hyperautoresponder.startStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** Login, influencers and the call API against the app's server (the stand-in). */
@RunWith(RobolectricTestRunner::class)
class ServerAuthRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StandInServer

    @Before fun setUp() { server = startStandIn(app) }
    @After fun tearDown() = server.stop()

    /**
     * Decodes a base64 WAV and gives its length in seconds, assuming the server's 44-byte header
     * and 8 kHz 16-bit mono (16000 bytes per second). For example, 44 + 3200 bytes gives 0.2 s.
     */
    private fun wavSeconds(base64: String?): Double {
        val wav = Base64.decode(base64, Base64.DEFAULT)
        // The RIFF tag is checked first, so a reply that is not a WAV fails here instead of giving
        // a wrong length.
        assertEquals("RIFF", String(wav, 0, 4))
        return (wav.size - 44) / 16000.0
    }

    @Test fun loginKeepsTokenOnlyForRightPassword() = runBlocking {
        // The server's 401 detail "Credenciales incorrectas" comes back as the error message.
        assertEquals(LoginResult.Error("Credenciales incorrectas"), ServerAuthRepository.login(app, "demo@example.com", "nope"))
        assertFalse(ServerAuthRepository.isLoggedIn(app))
        assertEquals(LoginResult.Success("Login exitoso"), ServerAuthRepository.login(app, "demo@example.com", "demo123"))
        assertTrue(ServerAuthRepository.isLoggedIn(app))
    }

    @Test fun influencersAndChatNeedALogin() = runBlocking {
        // Without a token the list is empty rather than an error, while chat gives an "Error:"
        // text.
        assertEquals(emptyList<InfluencerData>(), ServerAuthRepository.getInfluencers(app))
        assertTrue(ServerAuthRepository.chatWithInfluencer(app, 1, "hola").startsWith("Error:"))
        ServerAuthRepository.login(app, "demo@example.com", "demo123")
        assertEquals(listOf("Luna", "Max"), ServerAuthRepository.getInfluencers(app).map { it.name })
        assertEquals("Hola, soy Max. Sobre \"hola\": ¡gracias por escribirme!", ServerAuthRepository.chatWithInfluencer(app, 2, "hola"))
        // Id 9 is past the two influencers, so the server's 404 detail becomes the error text.
        assertEquals("Error: Influencer no encontrado", ServerAuthRepository.chatWithInfluencer(app, 9, "hola"))
    }

    @Test fun callsAnswerWithAudioThatFollowsTheMessage() = runBlocking {
        assertNull(ServerAuthRepository.makePhoneCall(app, 1, "hola"))   // no token yet
        ServerAuthRepository.login(app, "demo@example.com", "demo123")
        // The server times a message at 0.05 s per character, so these 22 characters give 1.1 s.
        assertTrue(wavSeconds(ServerAuthRepository.makePhoneCall(app, 1, "hola, ¿cómo estás hoy?")) > 1.0)
        val short = ServerAuthRepository.makePhoneCallFromApp(app, "hola", "amable")
        val long = ServerAuthRepository.makePhoneCallFromApp(app, "hola, quiero saber los precios de la tienda", "amable")
        assertNull(short.error)
        // "hola" gives 4 × 0.05 = 0.2 s (the server's minimum), and the 43-character message gives
        // 2.15 s.
        assertTrue(wavSeconds(long.audioBase64) > wavSeconds(short.audioBase64))
        val recording = File(app.cacheDir, "rec.3gp").apply { writeBytes(ByteArray(6000)) }
        // The server times recorded audio at 2000 bytes a second, so 6000 bytes give 3.0 s. This
        // holds only if the file is sent whole as the "audio" part.
        assertEquals(3.0, wavSeconds(ServerAuthRepository.makePhoneCallFromAppWithAudio(app, recording, "amable").audioBase64), 0.01)
    }
}
