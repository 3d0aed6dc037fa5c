/*
 * Checks the rules the auto-reply uses without any server: Q&A matching from CSV with its
 * similarity threshold, imported and added pairs being read back from storage, per-app and
 * per-sender conversation context, and the blocked-user list. QARepository is a process-wide
 * object, so the tests call clear() to drop what is held in memory and then reload it from what
 * was saved. The @After resets the threshold so one test's value does not leak into the next.
 */
package com.example.hyperautoresponder.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the auto-reply rests on: Q&A matching and its persistence, context, blocked users. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun qaThresholdIsInclusiveAndImportSurvivesRestart() {
        // Two rows with standard CSV quoting: a comma inside quotes stays part of the answer, and
        // a doubled quote becomes one quote.
        val csv = File(app.filesDir, "qa.csv").apply { writeText("Hello,\"Hi, friend\"\nprecio,\"Cuesta \"\"10\"\"\"\n") }
        assertEquals(2, QARepository.loadFromCsv(app.contentResolver, Uri.fromFile(csv), app))
        assertEquals("Hi, friend", QARepository.findBestReply("HELO"))    // 1 - 1/5 = 0.80: accepted
        assertNull(QARepository.findBestReply("hel"))                     // 0.60: below the threshold
        QARepository.clear()                                              // a new process
        // loadDefault reads back the pairs the import saved, so both are found again after
        // clear().
        assertEquals(2, QARepository.loadDefault(app))
        assertEquals("Cuesta \"10\"", QARepository.findBestReply("precio"))
    }

    @Test fun savedRuleKeepsItsLineBreakAndTheThresholdAcrossRestart() {
        QARepository.clear()
        // A non-default threshold, so the later check can show it was stored rather than only held
        // in memory.
        QARepository.similarityThreshold = 0.5f
        QARepository.addPair("Horario", "Lunes a viernes\nSábados hasta las 14", app)   // saved to the internal CSV
        // Setting 0.80 in memory means a later reading of 0.5 can only come from what addPair
        // saved.
        QARepository.clear(); QARepository.similarityThreshold = 0.80f                 // a new process
        assertEquals(1, QARepository.loadDefault(app))
        assertEquals("Lunes a viernes\nSábados hasta las 14", QARepository.findBestReply("horario"))
        assertEquals(0.5f, QARepository.similarityThreshold)
    }

    /**
     * Tests share QARepository, so a threshold changed by one test must not carry over into the
     * next.
     */
    @After fun defaultThreshold() { QARepository.similarityThreshold = 0.80f }

    @Test fun contextKeepsTheLastFiveMessagesForThePrompt() {
        (1..7).forEach { ConversationContextRepository.addMessage(app, "com.whatsapp", "Ana", "m$it", it % 2 == 1) }
        // Seven messages from Ana, with odd-numbered ones marked as the user's (m7 becomes
        // "Usuario", m6 "Bot"). Only m3 to m7 remain, in the order they were added.
        assertEquals((3..7).map { "m$it" }, ConversationContextRepository.getContextMessages(app, "com.whatsapp", "Ana").map { it.text })
        val prompt = ConversationContextRepository.buildContextPrompt(app, "com.whatsapp", "Ana", "hola")
        assertTrue(prompt, prompt.contains("Usuario: m7\n") && prompt.contains("Bot: m6\n") && prompt.contains("Mensaje actual del usuario: hola"))
        // A sender with no history gets back the bare message, with no context around it.
        assertEquals("hola", ConversationContextRepository.buildContextPrompt(app, "com.whatsapp", "Beto", "hola"))
    }

    @Test fun blockedUserMatchesIgnoringCaseAndSpaces() {
        // The name is stored with spaces and capitals but matched by a trimmed lowercase name, and
        // removing it without the spaces works too.
        BlockedUsersRepository.addBlockedUser(app, "  Juan Pérez ")
        assertTrue(BlockedUsersRepository.isUserBlocked(app, "juan pérez"))
        BlockedUsersRepository.removeBlockedUser(app, "Juan Pérez")
        assertEquals(false, BlockedUsersRepository.isUserBlocked(app, "Juan Pérez"))
    }
}
