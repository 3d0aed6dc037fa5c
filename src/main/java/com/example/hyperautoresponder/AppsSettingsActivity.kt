/*
 * Shows a settings screen with four switches, one per messaging app, each starting from the flag
 * stored in SettingsRepository and writing every flip straight back. The activity only hosts
 * AppsSettingsScreen inside the app theme. The screen keeps a Compose state copy of each flag so
 * its switch redraws at once, and RowToggle turns each whole row into one toggle target. A final
 * button closes the hosting activity.
 */
package com.example.hyperautoresponder

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.hyperautoresponder.data.SettingsRepository
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme

class AppsSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HyperAutoResponderTheme { AppsSettingsScreen() } }
    }
}

@Composable
fun AppsSettingsScreen(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The four flags are read once, when the composable enters composition, and remember keeps
    // them across recompositions, so stored values changed elsewhere while this screen is open are
    // not picked up.
    var wa by remember { mutableStateOf(SettingsRepository.isWhatsAppEnabled(ctx)) }
    var wab by remember { mutableStateOf(SettingsRepository.isWhatsAppBusinessEnabled(ctx)) }
    var tg by remember { mutableStateOf(SettingsRepository.isTelegramEnabled(ctx)) }
    var ms by remember { mutableStateOf(SettingsRepository.isMessengerEnabled(ctx)) }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Seleccionar apps", style = MaterialTheme.typography.titleLarge)
        // Each callback first updates the local state so the switch redraws, then persists the
        // same boolean, so the shown and stored values stay equal.
        RowToggle("WhatsApp", wa) { wa = it; SettingsRepository.setWhatsAppEnabled(ctx, it) }
        RowToggle("WhatsApp Business", wab) { wab = it; SettingsRepository.setWhatsAppBusinessEnabled(ctx, it) }
        RowToggle("Telegram", tg) { tg = it; SettingsRepository.setTelegramEnabled(ctx, it) }
        RowToggle("Messenger", ms) { ms = it; SettingsRepository.setMessengerEnabled(ctx, it) }
        // finish is called only when the context is an Activity; otherwise the as? cast yields
        // null and the click does nothing.
        Button(onClick = { (ctx as? Activity)?.finish() }, modifier = Modifier.fillMaxWidth()) { Text("Listo") }
    }
}

/** Etiqueta y Switch en una fila; toda la fila cambia el valor. */
@Composable
fun RowToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable passes the negated checked value to onChange, so a tap anywhere on the label or
    // the switch flips it, and Role.Switch reports the row as a switch to accessibility services.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        // With onCheckedChange null the Switch is not a separate click target, so each tap is
        // handled once, by the row.
        Switch(checked = checked, onCheckedChange = null)
    }
}
