/*
 * Renders a back-arrow icon button that calls the supplied onBack lambda when tapped, with a
 * Spanish accessibility content description.
 */
package com.example.hyperautoresponder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun BackIconButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.ArrowBack, contentDescription = "Atras")
    }
}
