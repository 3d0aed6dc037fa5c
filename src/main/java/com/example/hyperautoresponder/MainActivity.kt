/*
 * Serves as the entry activity, starting the Google Mobile Ads SDK and then showing MainScreen in
 * the app theme.
 */
package com.example.hyperautoresponder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.hyperautoresponder.ui.theme.HyperAutoResponderTheme
import com.google.android.gms.ads.MobileAds

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize Google Mobile Ads
        MobileAds.initialize(this)
        // No completion listener is passed, so the UI is shown without waiting for ad setup to
        // finish.
        setContent { HyperAutoResponderTheme { MainScreen() } }
    }
}
