package com.calsaro.client

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/**
 * Single entry activity that hands its whole UI to the Compose tree in CalsaRoApp.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the splash theme is replaced before the content is
        // set.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent {
            CalsaRoApp()
        }
    }
}
