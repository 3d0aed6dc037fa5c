/*
 * Wraps screen content in a dark Material 3 color scheme built from the three shared colors, plus
 * a full-size Surface, so every screen that calls HyperAutoResponderTheme gets the same background
 * and content colors.
 */
package com.example.hyperautoresponder.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * These are public top-level values, so other files can use the same accent, border and error
 * colors.
 */
val cyberCyan = Color(0xFF00E5FF)
val cyberBorder = Color(0xFF2A3F55)
val cyberError = Color(0xFFFF4D6A)

/** Tema oscuro de la app sobre los colores cyber; el Surface da fondo y color de texto a cada pantalla. */
@Composable
fun HyperAutoResponderTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = cyberCyan, onPrimary = Color.Black, secondary = cyberCyan, outline = cyberBorder,
            error = cyberError, background = Color(0xFF0A0F16), surface = Color(0xFF0A0F16), surfaceVariant = Color(0xFF141C26),
        ),
    ) { Surface(Modifier.fillMaxSize(), content = content) }
}
