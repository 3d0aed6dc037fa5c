package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Shows ConversationContextScreen inside the app theme and holds no state of its own.
 */
class ConversationContextActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HyperAutoResponderTheme { ConversationContextScreen() } }
    }
}
