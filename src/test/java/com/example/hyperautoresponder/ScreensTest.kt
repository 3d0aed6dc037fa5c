/*
 * Opens each small screen as its own activity through ActivityScenario and checks both the visible
 * texts and the repositories behind them. Data is put straight into repositories or
 * SharedPreferences before launch, so each screen's first render can be checked against known
 * content. launch records every scenario so that tearDown closes them all, and it returns the
 * activity so that its shadow can read started intents. pick answers the last document request
 * with a file Uri, which plays the part of the user's choice in the picker.
 */
package com.example.hyperautoresponder

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.hyperautoresponder.data.AILogRepository
import com.example.hyperautoresponder.data.BlockedUsersRepository
import com.example.hyperautoresponder.data.ConversationContextRepository
import com.example.hyperautoresponder.data.QARepository
import com.example.hyperautoresponder.data.SettingsRepository
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The small screens, each started as its own activity and used through its controls. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val scenarios = mutableListOf<ActivityScenario<*>>()
    @After fun tearDown() = scenarios.forEach { it.close() }   // an open screen keeps later Compose tests busy

    private fun <A : Activity> launch(cls: Class<A>): A {
        lateinit var a: A
        // onActivity runs its block before returning, so a is set by the time it is returned.
        scenarios += ActivityScenario.launch(cls).onActivity { a = it }
        return a
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Returns false instead of throwing when nothing matches, so several checks can be combined
     * with && and ! in one assert.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * onNode needs exactly one match, so this relies on the screen having a single text field.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /** The user picks [uri] in the document picker the last click opened. */
    private fun pick(a: Activity, uri: Uri) {
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    @Test fun aiLogsListExportImportClear() {
        // Two logs are added in order. The list must show the newest first, and the CSV export
        // keeps that order.
        AILogRepository.addLog(app, "primera", "uno"); AILogRepository.addLog(app, "segunda", "dos")
        val a = launch(AILogsActivity::class.java)
        assertTrue(shown("Registros de IA (2)"))
        val order = rule.onAllNodesWithText("P: ", substring = true).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        assertTrue(order[0].contains("segunda") && order[1].contains("primera"))

        val out = File(app.filesDir, "out.csv")
        click("Exportar"); pick(a, Uri.fromFile(out))
        // Export writes one question,answer row per log, newest first.
        assertEquals("segunda,dos\nprimera,uno\n", out.readText())
        assertTrue(shown("Exportados 2 registros"))

        val csv = File(app.filesDir, "in.csv").apply { writeText("hola,buenas\n") }
        click("Importar"); pick(a, Uri.fromFile(csv))
        // Importing one row leaves one log shown instead of the two seeded ones, so the count
        // drops from 2 to 1.
        assertTrue(shown("Importados 1 registros") && shown("Registros de IA (1)") && shown("P: hola"))

        click("Borrar"); rule.waitForIdle()
        assertTrue(shown("Registros de IA (0)") && !shown("P: hola"))
        assertTrue(AILogRepository.getLogs(app).isEmpty())
    }

    @Test fun blockedUsersAddRemoveClear() {
        launch(BlockedUsersActivity::class.java)
        // A name made only of spaces is refused, so nothing is stored.
        type("  "); click("Bloquear")
        assertTrue(BlockedUsersRepository.getBlockedUsers(app).isEmpty())
        type("zoe"); click("Bloquear"); type("ana"); click("Bloquear")
        // The stored list comes back as [ana, zoe] even though zoe was added first.
        assertEquals(listOf("ana", "zoe"), BlockedUsersRepository.getBlockedUsers(app))
        assertTrue(shown("Usuarios bloqueados (2)") && shown("zoe"))

        // Each row's remove button is found by its content description, "Quitar" followed by the
        // name.
        rule.onNodeWithContentDescription("Quitar ana").performClick()
        assertEquals(listOf("zoe"), BlockedUsersRepository.getBlockedUsers(app))
        assertTrue(!shown("ana") && shown("Usuarios bloqueados (1)"))

        click("Desbloquear todos")
        assertTrue(BlockedUsersRepository.getBlockedUsers(app).isEmpty() && !shown("zoe"))
    }

    @Test fun conversationContextStatsCleanupClear() {
        ConversationContextRepository.addMessage(app, "wa", "ana", "hola", true)
        // A second user's context is written straight into the preferences, with a message at
        // timestamp 0, so it is far older than 24 h.
        app.getSharedPreferences("conversation_context", 0).edit()
            .putString("wa_viejo", """[{"text":"antiguo","timestamp":0,"isFromUser":true}]""").commit()
        launch(ConversationContextActivity::class.java)
        assertTrue(shown("Usuarios con contexto: 2"))

        // Cleanup drops the timestamp-0 entry and keeps the fresh one: 2 users become 1, and ana
        // still has her message.
        click("Limpiar contextos antiguos (24 h)")
        assertTrue(shown("Usuarios con contexto: 1"))
        assertEquals(1, ConversationContextRepository.getContextMessages(app, "wa", "ana").size)

        click("Borrar todo el contexto")
        assertTrue(shown("Usuarios con contexto: 0"))
        assertTrue(ConversationContextRepository.getContextMessages(app, "wa", "ana").isEmpty())
    }

    @Test fun personalitySaveAndClear() {
        launch(PersonalityActivity::class.java)
        // Guardar stores the typed text as the system prompt. Limpiar then stores an empty string
        // and empties the field.
        type("Eres un pirata"); click("Guardar")
        assertEquals("Eres un pirata", SettingsRepository.getOllamaSystemPrompt(app))
        click("Limpiar")
        assertEquals("", SettingsRepository.getOllamaSystemPrompt(app))
        assertTrue(!shown("Eres un pirata"))
    }

    @Test fun qaTestShowsBestAnswerScoreAndThreshold() {
        // With a threshold of 0.80 and the pair hola: "Hola" scores 1.00 and passes, so case does
        // not lower the score. "hol" scores 0.75 and falls below the threshold.
        QARepository.clear(); QARepository.similarityThreshold = 0.80f
        QARepository.addPair("hola", "Buenos días")
        launch(TestActivity::class.java)
        type("Hola")
        assertTrue(shown("Mejor respuesta: Buenos días") && shown("Puntaje similitud: 1.00") && shown("Supera umbral actual: Sí"))
        type("hol")
        assertTrue(shown("Puntaje similitud: 0.75") && shown("Supera umbral actual: No"))
    }

    @Test fun permissionButtonsOpenTheirSettings() {
        val a = launch(PermissionsActivity::class.java)
        click("Habilitar acceso a notificaciones")
        // The notification-access and battery buttons open their system settings screens, and the
        // battery request names this app's package.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).nextStartedActivity.action)
        click("Eximir de optimización de batería (¡bot siempre activo!)")
        shadowOf(a).nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }

        // A phone without any maker's auto-start screen: the app's details settings open.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        // With checkActivities(true), Robolectric refuses to start an intent that no activity
        // resolves, so the details screen is registered here.
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        click("Activar inicio automático / autolanzamiento")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // An Oppo phone: its auto-start screen answers and opens instead.
        val oppo = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        // Registering the component makes it resolvable. The same button is then expected to start
        // it by its explicit component.
        shadowOf(app.packageManager).addActivityIfNotPresent(oppo)
        click("Activar inicio automático / autolanzamiento")
        assertEquals(oppo, shadowOf(a).nextStartedActivity.component)
    }
}
