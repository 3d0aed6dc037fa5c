/*
 * Builds the body of the Groq settings card: a header with an enable switch, an API key field, a
 * test button and a colored status line. The caller owns all values as MutableState holders, so
 * changes here recompose this content at once. The switch and the key field send changes through
 * GroqEnabledChange and GroqKeyChange, which also save them. The button runs GroqTestClick, which
 * writes its progress and result into groqTestStatus.
 */
package com.example.hyperautoresponder

import android.content.Context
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

@Composable
fun ColumnScope.GroqCardContent(
    groqEnabled: MutableState<Boolean>,
    context: Context,
    groqKey: MutableState<String>,
    groqTestStatus: MutableState<String>,
) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.SpaceBetween, 
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Groq API (Llama 3.3 70B)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // Toggling updates groqEnabled and saves it, and turning it off also disables
                    // the key field and the test button below.
                    Switch(groqEnabled.value, GroqEnabledChange(context, groqEnabled))
                }
                
                OutlinedTextField(
                    value = groqKey.value, 
                    onValueChange = GroqKeyChange(context, groqKey),
                    label = { Text("API Key de Groq") },
                    placeholder = { Text("gsk_...") },
                    singleLine = true, 
                    enabled = groqEnabled.value,
                    modifier = Modifier.fillMaxWidth()
                )

                Button(
                    onClick = GroqTestClick(groqTestStatus, context),
                    modifier = Modifier,
                    enabled = groqEnabled.value && groqKey.value.isNotBlank(),
                ) { Text("Probar Groq") }
                
                if (groqTestStatus.value.isNotBlank()) {
                    val m = groqTestStatus.value
                    // The text is green only when it starts with "Respuesta", which matches
                    // GroqTestClick's success message, so its progress and error texts both show
                    // in red.
                    val col = if (m.startsWith("Respuesta")) Color(0xFF2E7D32) else Color(0xFFC62828)
                    Text(m, fontSize = 12.sp, color = col)
                }
            }
        
}
