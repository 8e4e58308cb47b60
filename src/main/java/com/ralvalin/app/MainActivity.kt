package com.ralvalin.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new value from onNewIntent recomposes RalvaLin without recreating the
     * activity.
     */
    private var openRoute by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read from the launching intent; a later intent replaces it in onNewIntent.
        openRoute = intent.getStringExtra("open")
        enableEdgeToEdge()
        setContent { RalvaLin(openRoute = openRoute) }
    }

    // Keeps the route in step with the newest intent delivered to the running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openRoute = intent.getStringExtra("open")
    }
}
