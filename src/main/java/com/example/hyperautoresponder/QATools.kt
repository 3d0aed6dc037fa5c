/*
 * Two Compose screens for trying out and tuning the auto-responder. The test screen sends typed
 * text to QARepository.findBestMatch and shows the best answer, its similarity score and whether
 * it reaches QARepository.similarityThreshold. The personality screen edits the Ollama system
 * prompt stored through SettingsRepository. Both screens close their host activity when it is an
 * Activity.
 */
package com.example.hyperautoresponder

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.hyperautoresponder.data.InAppLogRepository
import com.example.hyperautoresponder.data.QARepository
import com.example.hyperautoresponder.data.SettingsRepository

@Composable
fun TestScreen() {
    val ctx = LocalContext.current
    var input by remember { mutableStateOf("") }
    // This runs on every recomposition, so each keystroke re-scores the text, even when it is
    // empty; results are only shown once the text is not blank.
    val (ans, score) = QARepository.findBestMatch(input)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(text = "Pruebas", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Mensaje") })
        if (input.isNotBlank()) {
            Text(text = "Mejor respuesta: ${ans ?: "(ninguna)"}")
            // A negative score means no candidate was scored
            val s = if (score >= 0f) "%.2f".format(score) else "-"
            Text(text = "Puntaje similitud: $s")
            // The score must be non-negative before it is compared, so an unscored result is
            // always "No": 0.72 against a 0.60 threshold gives "Sí", and -1 gives "No".
            val cumple = score >= 0f && score >= QARepository.similarityThreshold
            Text(text = "Supera umbral actual: ${if (cumple) "Sí" else "No"}")
        }
        // Only the first 40 characters of the input are logged, under the tag "HAR".
        Button(onClick = { InAppLogRepository.add("HAR", "Tested input: ${input.take(40)}") }, modifier = Modifier.fillMaxWidth()) { Text("Log de prueba") }
        // If the context is not an Activity, the safe cast yields null and the button does
        // nothing.
        Button(onClick = { (ctx as? Activity)?.finish() }, modifier = Modifier.fillMaxWidth()) { Text("Cerrar") }
    }
}

@Composable
fun PersonalityScreen() {
    val ctx = LocalContext.current
    // The stored prompt is read once when the screen first composes; edits stay in this local
    // state until saved.
    var sys by remember { mutableStateOf(SettingsRepository.getOllamaSystemPrompt(ctx)) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text(text = "Personalidad", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(value = sys, onValueChange = { sys = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Prompt del sistema") }, singleLine = false, maxLines = 8)
        Button(onClick = { SettingsRepository.setOllamaSystemPrompt(ctx, sys) }, modifier = Modifier.fillMaxWidth()) { Text("Guardar") }
        // Clears the field and the stored prompt at once, without pressing Guardar.
        Button(onClick = { sys = ""; SettingsRepository.setOllamaSystemPrompt(ctx, "") }, modifier = Modifier.fillMaxWidth()) { Text("Limpiar") }
        Button(onClick = { (ctx as? Activity)?.finish() }, modifier = Modifier.fillMaxWidth()) { Text("Cerrar") }
    }
}
