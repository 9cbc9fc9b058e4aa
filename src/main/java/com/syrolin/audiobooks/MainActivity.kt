package com.syrolin.audiobooks

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.syrolin.audiobooks.player.AudiobookViewModel
import com.syrolin.audiobooks.ui.theme.CloudBeatsTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so one instance survives configuration changes and is shared
     * with composables given this activity.
     */
    val viewModel: AudiobookViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CloudBeatsTheme {
                MainScreen(this)
            }
        }
    }
}
