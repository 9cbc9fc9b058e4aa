/*
 * Hosts the app's Compose UI. It gets the view model scoped to this activity, points Coil's global
 * image loader at that view model's HTTP client, and then renders MainScreen inside
 * CloudBeatsTheme.
 */
package com.syrolin.audiobooks

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import coil.Coil
import coil.ImageLoader
import com.syrolin.audiobooks.player.AudiobookViewModel
import com.syrolin.audiobooks.ui.theme.CloudBeatsTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels() creates the view model lazily and keeps it across configuration changes, so the
     * top-level composables reach the same instance through activity.viewModel.
     */
    val viewModel: AudiobookViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the content is drawn behind the system bars.
        enableEdgeToEdge()
        // Covers and thumbnails load through the app's own client, like every other request.
        Coil.setImageLoader(ImageLoader.Builder(this).okHttpClient(viewModel.driveClient.httpClient).build())
        setContent {
            CloudBeatsTheme {
                MainScreen(this)
            }
        }
    }
}
