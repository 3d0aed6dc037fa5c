/*
 * Starts single activities with ActivityScenario under an empty Compose rule and drives them by
 * text, content description or semantics action. A StandInServer is started in setUp, and the open
 * scenario is closed before that server stops. Two tests go below the screens: one calls
 * sendPhoneCallAudio directly against a raw socket so it can cancel a call mid-response. The other
 * composes a local model card on its own to show that loading the model does not block the main
 * looper. Waits poll for up to 10 s for a substring of the expected text.
 */
package com.example.hyperautoresponder

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.hyperautoresponder.data.OnDeviceLLMEngine
import com.example.hyperautoresponder.data.ServerConfig
import com.example.hyperautoresponder.data.SettingsRepository
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The phone-call test, updates and local-model screens, used as a user would. */
@RunWith(RobolectricTestRunner::class)
class MoreScreensTest {
    /**
     * The empty rule launches nothing itself; each test starts its own activity, and the rule
     * finds whatever Compose content is showing.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StandInServer
    /**
     * Held so tearDown can close whichever screen the test opened.
     */
    private var scenario: ActivityScenario<*>? = null

    @Before fun setUp() { server = startStandIn(app) }
    @After fun tearDown() { scenario?.close(); server.stop() }

    private fun await(text: String) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun phoneCallTestTypedMessageGetsAnswer() {
        scenario = ActivityScenario.launch(PhoneCallTestActivity::class.java)
        // The screen has one text input, so it is found by its set-text action rather than by a
        // label.
        rule.onNode(hasSetTextAction()).performTextInput("¿Abren hoy?")
        rule.onNodeWithContentDescription("Enviar").performClick()
        await("[llama3] Respuesta a: ¿Abren hoy?")
    }

    @Test fun cancelledCallAddsNoErrorAndDoesNotRestartRecording() = runBlocking {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection. This
        // socket never answers by itself, so the test decides when the response arrives.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        ServerConfig.setServerUrl(app, "http://${silent.inetAddress.hostAddress}:${silent.localPort}")
        // Both the message list and the restart flag are observed afterwards: a cancelled call
        // must add no message and must not restart recording.
        val messages = mutableStateOf(emptyList<Message>())
        var restarted = false
        val restart = Ref.ObjectRef<() -> Unit>().apply { element = { restarted = true } }
        val recording = File(app.cacheDir, "rec.3gp").apply { writeBytes(ByteArray(100)) }
        val call = launch(start = CoroutineStart.UNDISPATCHED) {   // on this (main) thread, as the screen's scope
            // Loading stays false, so no state is written here while no screen applies the writes.
            sendPhoneCallAudio(app, recording, "amable", mutableStateOf(false), messages, restart, mutableStateOf(false))
        }
        silent.accept().use { socket ->   // the screen closes while the server is still answering
            val request = StringBuilder()
            // Reads one byte at a time until the request ends with the multipart closing boundary,
            // so the whole upload has arrived before the call is cancelled.
            while (!request.endsWith("--\r\n")) request.append(socket.getInputStream().read().toChar())
            call.cancel()
            // A well-formed 200 reply is still sent after the cancel. Any error message or restart
            // could then only come from how the cancel is handled, not from a failed request.
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".toByteArray())
            // join waits for the cancelled coroutine to finish before the state is checked.
            call.join()
        }
        silent.close()
        assertEquals(emptyList<Message>(), messages.value)
        assertFalse(restarted)
    }

    @Test fun updatesChecksOnOpenAndDownloadOpensInstaller() {
        // The APK is handed to the installer through FileProvider, which must resolve paths in
        // this test's data folder.
        forgetFileProviderRoots()
        // The shadow package manager reports that package installs may be requested.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        scenario = ActivityScenario.launch(UpdatesActivity::class.java)
        // The check runs as the screen opens, with no click; the server advertises v2.0, build 11.
        await("Nueva versión disponible: v2.0 (build 11)")
        rule.onNodeWithText("Descargar e instalar v2.0").performClick()
        await("Descarga completa. Sigue el instalador de Android.")
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test fun localModelActivatePickThreadsAndTestPrompt() {
        // A 1,200,000-byte file at the suggested model's path. "Activar" picks it up, and
        // 1,200,000 / 1,048,576 ≈ 1.14 shows as "1 MB".
        val suggested = File(app.filesDir, "models/SmolLM-135M-Instruct_multi-prefill-seq_q8_ekv1280.task")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1_200_000)) }
        // The local val shadows the field so onActivity can be called later, while the field still
        // receives the scenario for tearDown.
        val scenario = ActivityScenario.launch(LocalModelSelectionActivity::class.java).also { scenario = it }
        rule.onNodeWithText("Activar").performScrollTo().performClick()
        await("Estimado: 1 MB  •  Valid: true")
        assertEquals(Uri.fromFile(suggested).toString(), SettingsRepository.getOnDeviceModelUri(app))
        assertEquals("SmolLM 135M Instruct", SettingsRepository.getOnDeviceModelName(app))

        // A 2,200,000-byte file returned from the document picker. The screen then shows the name
        // modelo_local.task, while the stored Uri is the picked one.
        val picked = Uri.fromFile(File(app.filesDir, "picked.task").apply { writeBytes(ByteArray(2_200_000)) })
        rule.onNodeWithText("Seleccionar archivo").performScrollTo().performClick()
        scenario.onActivity {
            val req = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        await("modelo_local.task")
        assertEquals(picked.toString(), SettingsRepository.getOnDeviceModelUri(app))

        // The thread slider is found by its SetProgress action and set to 6. Both the label and
        // the stored setting must then read 6.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        rule.onNodeWithText("Ajuste de Hilos de CPU (6 cores)").assertExists()
        assertEquals(6, SettingsRepository.getOnDeviceCpuThreads(app))

        rule.onNodeWithText("Probar").performScrollTo().performClick()
        await("He recibido tu consulta: \"Hola, ¿quién eres y desde dónde respondes?\"")
    }

    @Test fun localModelCardLoadsTheModelOffTheMainThread() {
        // The card is built directly with its state holders passed in, so the test can read
        // loading and info without going through the screen.
        val file = File(app.filesDir, "models/m.task").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1_200_000)) }
        val loading = mutableStateOf(false)
        val info = mutableStateOf<OnDeviceLLMEngine.ModelFileInfo?>(null)
        val model = SuggestedLocalModel("m", "Modelo M", "1 MB", "Prueba", "m.task", "")
        val card = LocalModelCardContent(model, false, true, false, mutableStateOf(0), mutableStateOf(""), AtomicBoolean(),
            file, app, mutableStateOf(""), mutableStateOf(""), mutableStateOf(false), loading, Handler(Looper.getMainLooper()),
            info, mutableStateOf(0), mutableStateOf(null), file.parentFile!!)
        OnDeviceAutoResponder.clear()
        scenario = ActivityScenario.launch(LocalModelSelectionActivity::class.java)
            .onActivity { it.setContent { Column { card(this) } } }
        rule.onNodeWithText("Usar este modelo").performClick()
        // The main looper does not run while this waits: only a load off the main thread gets done.
        val end = System.currentTimeMillis() + 5_000
        // Polls every 20 ms for at most 5 s, then requires the model instance to be set.
        while (OnDeviceLLMEngine.llmInferenceInstance == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertNotNull(OnDeviceLLMEngine.llmInferenceInstance)
        // Idling the main looper lets the posted completion run. That completion must clear
        // loading and leave file info marked valid.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); !loading.value }
        assertEquals(true, info.value?.isValid)
    }
}
