package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class TestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TestScreen is wrapped in QAToolsTheme so it renders within that theme.
        setContent { QAToolsTheme { TestScreen() } }
    }
}
