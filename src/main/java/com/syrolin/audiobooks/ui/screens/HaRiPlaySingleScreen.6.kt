package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.SleepTimerState
import com.syrolin.audiobooks.player.UpgradeUiState

@Composable
private fun MultiAccountConnectDialog(
    initialEmail: String,
    initialPassword: String,
    isConnecting: Boolean,
    onDismissRequest: () -> Unit,
    onStartOAuth: () -> Unit,
    onOpenHelp: () -> Unit,
    onDisplayNameSubmit: (String) -> Unit,
    onOverleafAccessChange: (String, String) -> Unit,
    onDownloadedAccountChange: (String, String, String) -> Unit,
    onStartProviderAuth: () -> Unit,
    onProviderDraftChange: (String, String, String, String) -> Unit
) {
    // The tab index is 0 for name, 1 for email, 2 for server and 3 for provider. It selects both
    // the fields shown and the callback fired on Connect.
    var selectedProvider by remember { mutableIntStateOf(0) }
    var displayName by remember { mutableStateOf("") }
    // The initial email and password are read only on first composition. Later changes to these
    // parameters do not reset what the user has typed.
    var email by remember { mutableStateOf(initialEmail) }
    var password by remember { mutableStateOf(initialPassword) }
    var sourceUrl by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var apiPort by remember { mutableStateOf("") }
    var bearerToken by remember { mutableStateOf("") }
    var oauthCodeOrUrl by remember { mutableStateOf("") }
    var providerNote by remember { mutableStateOf("") }
    var providerAccountLabel by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            // The submitted fields depend on the selected provider tab
            TextButton(onClick = {
                when (selectedProvider) {
                    0 -> onDisplayNameSubmit(displayName)
                    1 -> onOverleafAccessChange(email, password)
                    // The server callback takes URL, port, then username, which differs from the
                    // on-screen field order of URL, username, port, so keep the argument order in
                    // step with that callback.
                    2 -> onDownloadedAccountChange(sourceUrl, apiPort, username)
                    else -> onProviderDraftChange(oauthCodeOrUrl, bearerToken, providerNote, providerAccountLabel)
                }
            }) {
                Text("Connect")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text("Cancel")
            }
        },
        title = { Text("Connect account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The current tab's button is disabled, and that disabled state is the only
                    // visual marker of which tab is selected.
                    TextButton(onClick = { selectedProvider = 0 }, enabled = selectedProvider != 0) { Text("Name") }
                    TextButton(onClick = { selectedProvider = 1 }, enabled = selectedProvider != 1) { Text("Email") }
                    TextButton(onClick = { selectedProvider = 2 }, enabled = selectedProvider != 2) { Text("Server") }
                    TextButton(onClick = { selectedProvider = 3 }, enabled = selectedProvider != 3) { Text("Provider") }
                }
                // Switching tabs only hides fields. Their state is kept, so values typed in
                // another tab survive but are never submitted with the current one.
                when (selectedProvider) {
                    0 -> {
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it },
                            label = { Text("Display name") },
                            singleLine = true
                        )
                        // Only the sign-in, help and authorize actions are gated on isConnecting.
                        // The Connect and Cancel buttons ignore it.
                        TextButton(onClick = onStartOAuth, enabled = !isConnecting) {
                            Text("Sign in")
                        }
                    }
                    1 -> {
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Email") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text("Password") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation()
                        )
                        TextButton(onClick = onOpenHelp, enabled = !isConnecting) {
                            Text("Help")
                        }
                    }
                    2 -> {
                        OutlinedTextField(
                            value = sourceUrl,
                            onValueChange = { sourceUrl = it },
                            label = { Text("Server URL") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            label = { Text("Username") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = apiPort,
                            onValueChange = { apiPort = it },
                            label = { Text("Port") },
                            singleLine = true
                        )
                    }
                    else -> {
                        OutlinedTextField(
                            value = oauthCodeOrUrl,
                            onValueChange = { oauthCodeOrUrl = it },
                            label = { Text("Code or URL") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = bearerToken,
                            onValueChange = { bearerToken = it },
                            label = { Text("Token") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation()
                        )
                        // The note and account label are passed third and fourth to the provider
                        // callback, after the code or URL and the token.
                        OutlinedTextField(
                            value = providerNote,
                            onValueChange = { providerNote = it },
                            label = { Text("Note") },
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = providerAccountLabel,
                            onValueChange = { providerAccountLabel = it },
                            label = { Text("Account label") },
                            singleLine = true
                        )
                        TextButton(onClick = onStartProviderAuth, enabled = !isConnecting) {
                            Text("Authorize")
                        }
                    }
                }
            }
        }
    )
}

@Composable
fun SleepTimerModal(
    sleepTimer: SleepTimerState,
    canStopAtEndOfTrack: Boolean,
    onDismiss: () -> Unit,
    onSetMinutes: (Int) -> Unit,
    onSetEndOfTrack: () -> Unit,
    onCancel: () -> Unit
) {
    val presets = listOf(15, 30, 45, 60, 90)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text("Sleep timer") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each preset passes its value in minutes, so the 90 button calls
                // onSetMinutes(90).
                presets.forEach { minutes ->
                    TextButton(onClick = { onSetMinutes(minutes) }) {
                        Text("$minutes min")
                    }
                }
                // End of track stays listed but disabled when stopping at the end of the track is
                // not possible.
                TextButton(onClick = onSetEndOfTrack, enabled = canStopAtEndOfTrack) {
                    Text("End of track")
                }
                // Cancel appears only while a timer runs, so an inactive timer offers just the
                // presets and end of track.
                if (sleepTimer.isActive) {
                    TextButton(onClick = onCancel) {
                        Text("Cancel timer")
                    }
                }
            }
        }
    )
}

@Composable
private fun CompactSettingsModal(
    settings: AppSettings,
    cacheSizeBytes: Long,
    onDismiss: () -> Unit,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
    onClearCache: () -> Unit
) {
    val skipOptions = listOf(5, 10, 15, 30, 60)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text("Settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    skipOptions.forEach { seconds ->
                        TextButton(
                            onClick = { onUpdateSettings { it.copy(skipIntervalSeconds = seconds) } },
                            enabled = settings.skipIntervalSeconds != seconds
                        ) {
                            Text("${seconds}s")
                        }
                    }
                }
                // The size is shown as a raw byte count with no unit conversion, so 1048576
                // appears as "Cache: 1048576 bytes".
                Text("Cache: $cacheSizeBytes bytes")
                TextButton(onClick = onClearCache) {
                    Text("Clear cache")
                }
            }
        }
    )
}

@Composable
private fun UpgradeCenterModal(
    state: UpgradeUiState,
    onDismiss: () -> Unit,
    onInstall: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onDownload: () -> Unit,
    onOpenReleaseNotes: () -> Unit
) {
    AlertDialog(
        // The dialog cannot be dismissed while a download is running
        onDismissRequest = {
            if (!state.isDownloading) {
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !state.isDownloading) {
                Text("Close")
            }
        },
        title = { Text("Updates") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Check, download and install are all disabled while downloading, so no second
                // download or early install can start.
                TextButton(onClick = onCheckForUpdate, enabled = !state.isDownloading) {
                    Text("Check for updates")
                }
                TextButton(onClick = onDownload, enabled = !state.isDownloading) {
                    Text("Download")
                }
                TextButton(onClick = onInstall, enabled = !state.isDownloading) {
                    Text("Install")
                }
                // Release notes stay available during a download because opening them does not
                // touch the download.
                TextButton(onClick = onOpenReleaseNotes) {
                    Text("Release notes")
                }
            }
        }
    )
}
