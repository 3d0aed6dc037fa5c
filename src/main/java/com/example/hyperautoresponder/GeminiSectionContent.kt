/*
 * Renders the Gemini settings card: a switch, an API key field, a test button and a status line.
 * The three MutableState values belong to the caller. Changes to the switch and key are written to
 * that state and also saved through SettingsRepository. The test runs on a new thread and posts
 * its result to the main looper, and the status text then picks the message colour.
 */
package com.example.hyperautoresponder

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hyperautoresponder.data.OllamaRepository
import com.example.hyperautoresponder.data.SettingsRepository

internal class GeminiSectionContent(
    private val geminiEnabled: MutableState<Boolean>,
    private val context: Context,
    private val geminiKey: MutableState<String>,
    private val geminiTestStatus: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Gemini API (Google)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Each toggle updates the in-memory state first, so the card recomposes at once,
                // and then saves the value.
                Switch(
                    checked = geminiEnabled.value,
                    onCheckedChange = {
                        geminiEnabled.value = it
                        SettingsRepository.setGeminiEnabled(context, it)
                    }
                )
            }

            // Every keystroke is saved immediately; while Gemini is off the field is disabled but
            // keeps its value.
            OutlinedTextField(
                value = geminiKey.value,
                onValueChange = {
                    geminiKey.value = it
                    SettingsRepository.setGeminiApiKey(context, it)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = geminiEnabled.value,
                label = { Text("Gemini API Key de Google") },
                placeholder = { Text("AIza...") },
                singleLine = true
            )

            // The status becomes a progress message before the thread starts, so an old result is
            // replaced at once; the button is enabled only with Gemini on and a non-blank key.
            Button(
                onClick = {
                    geminiTestStatus.value = "Probando Gemini API..."
                    val mainHandler = Handler(Looper.getMainLooper())
                    Thread {
                        // This blocking call runs off the main thread, and whatever string it
                        // returns becomes the status text unchanged.
                        val result = OllamaRepository.geminiGenerateDetailed(context, "Responde ok")
                        // The Compose state is written through the main-looper handler rather than
                        // from the worker thread.
                        mainHandler.post {
                            geminiTestStatus.value = result
                        }
                    }.start()
                },
                enabled = geminiEnabled.value && geminiKey.value.isNotBlank()
            ) { Text("Probar Gemini API") }

            // A blank status hides the message line entirely.
            if (geminiTestStatus.value.isNotBlank()) {
                // Only a status that starts with the exact text "Respuesta exitosa" gets the first
                // colour; the progress message and any other result get the second.
                val color = if (geminiTestStatus.value.startsWith("Respuesta exitosa")) Color(0xFF2e7d32) else Color(0xFFc62828)
                Text(geminiTestStatus.value, color = color, fontSize = 12.sp)
            }
        }
    }
}
