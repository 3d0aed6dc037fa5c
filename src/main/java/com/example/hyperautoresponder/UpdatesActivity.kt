package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class UpdatesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose content stands in for an XML layout; UpdatesScreen renders inside UpdatesTheme.
        setContent {
            UpdatesTheme {
                UpdatesScreen()
            }
        }
    }
}
