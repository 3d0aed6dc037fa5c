/*
 * Shows the stored AI logs in a Compose screen and lets the user export them to a CSV file, import
 * a CSV, or clear them, all through AILogRepository. The screen keeps its own copy of the list in
 * Compose state, and only import and clear update that copy. The status line reports the outcome
 * of the last action.
 */
package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.hyperautoresponder.data.AILogRepository
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme

class AILogsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HyperAutoResponderTheme { AILogsScreen() }
        }
    }
}

/** Registros de IA (más recientes primero), con exportar/importar CSV y borrar. */
@Composable
fun AILogsScreen() {
    val ctx = LocalContext.current
    // Read once when the screen enters composition. Recompositions reuse this list, so repository
    // changes made elsewhere do not appear until the screen is rebuilt.
    var logs by remember { mutableStateOf(AILogRepository.getLogs(ctx)) }
    var status by remember { mutableStateOf("") }
    // A null uri means the picker was cancelled, and the status is left unchanged. The reported
    // count comes from the list on screen, not from what exportToCsv wrote.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) status = if (AILogRepository.exportToCsv(ctx, uri)) "Exportados ${logs.size} registros" else "Error al exportar"
    }
    // The count returned by loadFromCsv is shown, then the list is re-read so the imported rows
    // appear.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { status = "Importados ${AILogRepository.loadFromCsv(ctx, uri)} registros"; logs = AILogRepository.getLogs(ctx) }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Registros de IA (${logs.size})", style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { exporter.launch("ai_logs.csv") }) { Text("Exportar") }
            Button(onClick = { importer.launch(arrayOf("*/*")) }) { Text("Importar") }
            // The local list is emptied directly instead of being re-read from the repository.
            Button(onClick = { AILogRepository.clearLogs(ctx); logs = emptyList(); status = "Registros borrados" }) { Text("Borrar") }
        }
        // The status stays blank until the first action, so this line is hidden until then.
        if (status.isNotBlank()) Text(status)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each entry shows the timestamp and source on the first line, the question after P:
            // and the answer after R:.
            items(logs) { Text("${it.timestamp} · ${it.source}\nP: ${it.question}\nR: ${it.answer}", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
