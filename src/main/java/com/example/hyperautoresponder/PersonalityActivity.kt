/*
 * Declares an activity that, when created, sets its Compose content to PersonalityScreen inside
 * the app theme, with no state or intent handling of its own.
 */
package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme

/**
 * Thin host: all UI and behaviour live in PersonalityScreen.
 */
class PersonalityActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HyperAutoResponderTheme { PersonalityScreen() } }
    }
}
