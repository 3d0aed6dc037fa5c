package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class AILogsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The framework throws if super.onCreate is skipped; call it before setContent.
        super.onCreate(savedInstanceState)
        setContent {
            AILogsScreen()
        }
    }
}
