package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme

class TestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TestScreen is wrapped in the app theme so it renders within that theme.
        setContent { HyperAutoResponderTheme { TestScreen() } }
    }
}
