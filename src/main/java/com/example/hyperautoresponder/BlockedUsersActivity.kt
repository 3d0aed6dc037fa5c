/*
 * Manages the list of blocked user names kept by BlockedUsersRepository. From this screen the user
 * can add a name from a text field, remove one with its delete icon, or unblock everyone. The
 * screen holds a state copy of the list and replaces it after each repository write. The count in
 * the title and the lazy list then recompose from that copy.
 */
package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import com.example.hyperautoresponder.data.BlockedUsersRepository
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme

class BlockedUsersActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HyperAutoResponderTheme { BlockedUsersScreen() } }
    }
}

@Composable
fun BlockedUsersScreen() {
    val ctx = LocalContext.current
    // The repository returns the list already sorted; it is reread after every change.
    var users by remember { mutableStateOf(BlockedUsersRepository.getBlockedUsers(ctx)) }
    // Holds the typed name, and is cleared only after a successful block.
    var name by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Usuarios bloqueados (${users.size})", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Usuario") }, singleLine = true)
        // Blank or whitespace-only input is ignored, and the name is passed as typed, without
        // trimming. The list is reread instead of appended to locally, so the screen shows exactly
        // what the repository stores.
        Button(onClick = {
            if (name.isNotBlank()) { BlockedUsersRepository.addBlockedUser(ctx, name); name = ""; users = BlockedUsersRepository.getBlockedUsers(ctx) }
        }, modifier = Modifier.fillMaxWidth()) { Text("Bloquear") }
        // After clearing, the list is set to empty directly rather than reread, which assumes the
        // clear leaves nothing stored.
        Button(onClick = { BlockedUsersRepository.clearAllBlockedUsers(ctx); users = emptyList() }, modifier = Modifier.fillMaxWidth()) { Text("Desbloquear todos") }
        LazyColumn {
            // No key is given, so rows are tracked by position and the rows after a removed entry
            // shift up.
            items(users) { u ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(u, Modifier.weight(1f))
                    // Removal uses the same string that is displayed for the row, and the list is
                    // then reread.
                    IconButton(onClick = { BlockedUsersRepository.removeBlockedUser(ctx, u); users = BlockedUsersRepository.getBlockedUsers(ctx) }) {
                        // Putting the name in the description lets screen readers tell each row's
                        // delete button apart.
                        Icon(Icons.Default.Delete, contentDescription = "Quitar $u")
                    }
                }
            }
        }
    }
}
