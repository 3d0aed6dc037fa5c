package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Shows BlockedUsersScreen inside the app theme and holds no state itself.
 */
class BlockedUsersActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HyperAutoResponderTheme { BlockedUsersScreen() } }
    }
}
