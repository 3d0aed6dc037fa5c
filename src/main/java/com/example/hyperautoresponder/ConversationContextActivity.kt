/*
 * Shows a text summary from ConversationContextRepository, with two buttons. One wipes all stored
 * context and the other drops old entries. The screen keeps only the returned summary string in
 * state. It fetches the summary again after each action, because otherwise it would keep showing
 * the text from when it was first composed.
 */
package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.example.hyperautoresponder.data.ConversationContextRepository
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme

class ConversationContextActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HyperAutoResponderTheme { ConversationContextScreen() } }
    }
}

@Composable
fun ConversationContextScreen() {
    val ctx = LocalContext.current
    // The summary is read once on entry, refreshed only by the buttons below, and shown as
    // returned.
    var stats by remember { mutableStateOf(ConversationContextRepository.getContextStats(ctx)) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Contexto de conversaciones", style = MaterialTheme.typography.titleLarge)
        Text(stats)
        Button(onClick = { ConversationContextRepository.clearAllContext(ctx); stats = ConversationContextRepository.getContextStats(ctx) }, modifier = Modifier.fillMaxWidth()) { Text("Borrar todo el contexto") }
        // The age cutoff is applied inside cleanupOldContext; this label only describes it.
        Button(onClick = { ConversationContextRepository.cleanupOldContext(ctx); stats = ConversationContextRepository.getContextStats(ctx) }, modifier = Modifier.fillMaxWidth()) { Text("Limpiar contextos antiguos (24 h)") }
    }
}
