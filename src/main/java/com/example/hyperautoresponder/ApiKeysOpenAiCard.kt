/*
 * Draws a settings card for an external AI provider with an enable switch, an API key field and a
 * test button. All three controls read and write MutableState that the caller owns. Each change to
 * the switch or key updates that state and is saved through SettingsRepository straight away. The
 * test button runs one generation request on a background thread, then posts the result to the
 * main thread as a status string. The card shows that string and picks its colour from the
 * string's prefix.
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

@Composable
internal fun ColumnScope.apiKeysOpenAiCard(
    context: Context,
    openAiEnabled: MutableState<Boolean>,
    openAiKey: MutableState<String>,
    openAiTestStatus: MutableState<String>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("OpenAI API (GPT-3.5/4)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The new value goes into state so the switch redraws, and it is saved on every
            // toggle.
            Switch(checked = openAiEnabled.value, onCheckedChange = {
                openAiEnabled.value = it
                SettingsRepository.setOpenAIEnabled(context, it)
            })
        }
        // The key is saved on every keystroke. Turning the switch off disables the field but keeps
        // the stored key.
        OutlinedTextField(
            value = openAiKey.value,
            onValueChange = { newVal ->
                openAiKey.value = newVal
                SettingsRepository.setPremiumApiKey(context, newVal)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = openAiEnabled.value,
            label = { Text("OpenAI API Key") },
            placeholder = { Text("sk-...") },
            singleLine = true,
        )
        // The button works only when the switch is on and the key is not blank, so the test always
        // has a key to send.
        Button(onClick = {
            openAiTestStatus.value = "Probando OpenAI API..."
            val handler = Handler(Looper.getMainLooper())
            // Run the test request off the main thread and report back on it
            Thread {
                val out = try {
                    // Any exception becomes null, so a thrown error and a blank reply lead to the
                    // same error message.
                    OllamaRepository.externalAiGenerate(context, "Responde ok")
                } catch (_: Exception) { null }
                // Only the first 80 characters of a reply are shown. A 200-character reply appears
                // as its first 80.
                val status = if (!out.isNullOrBlank()) "Respuesta exitosa: ${out.take(80)}" else "Error de conexion o clave invalida"
                // The status is written through a main-looper Handler, so state changes from the
                // background thread happen on the main thread.
                handler.post { openAiTestStatus.value = status }
            }.start()
        }, enabled = openAiEnabled.value && openAiKey.value.isNotBlank()) { Text("Probar OpenAI") }
        if (openAiTestStatus.value.isNotBlank()) {
            val st = openAiTestStatus.value
            // Only the success message starts with "Respuesta", so it is green and every other
            // status is red.
            val color = if (st.startsWith("Respuesta")) Color(0xFF2E7D32) else Color(0xFFC62828)
            Text(st, color = color, fontSize = 12.sp)
        }
    }
}
