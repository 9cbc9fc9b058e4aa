/*
 * Builds the main screen's Compose tree. It mirrors the view model's state flows as Compose state
 * and keeps a few local values: a visibility flag and the vault and backup passwords. It registers
 * Storage Access Framework launchers whose results go back into view model calls. It starts a
 * one-time effect that gets a permission launcher and the snackbar host. Everything is then passed
 * down as parameters to the scaffold body, so screens below it do not read the view model's flows
 * directly.
 */
package com.syrolin.audiobooks

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.syrolin.audiobooks.ui.theme.BgDark

/**
 * Wraps the activity so the composable can reach its view model and hand the activity to the
 * launched effect and the scaffold body.
 */
internal class MainActivityContent(private val mainActivity: MainActivity) {

    @Composable
    fun Content() {
        // Each collectAsState subscribes while Content is in composition. The State objects are
        // handed down, so a new value recomposes whoever reads it. activeCategory is also read by
        // the audio and folder launcher callbacks, which see its current value.
        val activeCategory = mainActivity.viewModel.activeCategory.collectAsState()
        val accounts = mainActivity.viewModel.accounts.collectAsState()
        val books = mainActivity.viewModel.books.collectAsState()
        val playlists = mainActivity.viewModel.playlists.collectAsState()
        val bookmarks = mainActivity.viewModel.bookmarks.collectAsState()
        val settings = mainActivity.viewModel.settings.collectAsState()
        val playerState = mainActivity.viewModel.playerState.collectAsState()
        val sleepTimer = mainActivity.viewModel.sleepTimer.collectAsState()
        val explorer = mainActivity.viewModel.explorer.collectAsState()
        val ytSearch = mainActivity.viewModel.ytSearchResults.collectAsState()
        val ytLoading = mainActivity.viewModel.ytIsLoading.collectAsState()
        val ytStatus = mainActivity.viewModel.ytStatusMessage.collectAsState()
        val vaultState = mainActivity.viewModel.vaultState.collectAsState()
        val quickHelpers = mainActivity.viewModel.vaultQuickAuthHelpers.collectAsState()
        val upgradeState = mainActivity.viewModel.upgradeState.collectAsState()
        val downloadProgress = mainActivity.viewModel.downloadProgress.collectAsState()
        val oauthLoopbackInProgress = mainActivity.viewModel.oauthLoopbackInProgress.collectAsState()

        // These are plain remember values, not rememberSaveable, so they reset when the activity
        // is recreated. The password states are read at result time, so whatever was typed before
        // opening the picker is what gets used.
        val showNowPlayingSheet = remember { mutableStateOf(false) }
        val vaultPassword = remember { mutableStateOf("") }
        val backupPassword = remember { mutableStateOf("") }
        val snackbarHostState = remember { SnackbarHostState() }

        // The grant or denial is discarded. The launcher only exists so the launched effect can
        // request the permission.
        val postPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { /* result is ignored */ }

        // Because the key is Unit, the effect runs once when Content enters composition.
        LaunchedEffect(Unit) { collectToasts(postPermissionLauncher, mainActivity, snackbarHostState) }

        // SAF launcher: local media files
        val openAudioLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris -> if (uris.isNotEmpty()) mainActivity.viewModel.handleSafPickedAudioFiles(uris, activeCategory.value) }

        // SAF launcher: import credentials file
        val openCredsLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri -> if (uri != null) mainActivity.viewModel.importCredentialsFromUri(uri) }

        // SAF launcher: pick a local folder tree
        val openFolderLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocumentTree()
        ) { uri -> if (uri != null) mainActivity.viewModel.handleLocalFolderTreePicked(uri, activeCategory.value) }

        // SAF launcher: open vault file
        val openVaultLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri -> if (uri != null) mainActivity.viewModel.loadVaultBundleFromUri(uri, vaultPassword.value) }

        // A null uri means the user cancelled the picker, so nothing happens. Otherwise the chosen
        // file is restored using the backup password as it stands at that moment.
        val restoreBackupLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri -> if (uri != null) mainActivity.viewModel.restoreAppBackupFromUri(uri, backupPassword.value) }

        // This asks the user for a new document with a generic binary MIME type. On confirmation,
        // the view model writes the encrypted backup to it using the current backup password. A
        // cancelled dialog returns null and writes nothing.
        val createBackupLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream")
        ) { uri -> if (uri != null) mainActivity.viewModel.writeEncryptedAppBackupToUri(uri, backupPassword.value) }

        // The snackbar host uses the same remembered state that was given to the launched effect,
        // so messages posted there appear on this scaffold.
        Scaffold(
            snackbarHost = { SnackbarHostContent(snackbarHostState) },
            containerColor = BgDark
        ) { paddingValues ->
            MainScaffoldContent(mainActivity, openAudioLauncher, openCredsLauncher, openFolderLauncher, activeCategory, openVaultLauncher, restoreBackupLauncher, createBackupLauncher, accounts, books, playlists, bookmarks, settings, sleepTimer, explorer, ytSearch, ytLoading, ytStatus, vaultState, quickHelpers, upgradeState, downloadProgress, oauthLoopbackInProgress, showNowPlayingSheet, vaultPassword, backupPassword, playerState)(paddingValues)
        }
    }
}

/** The activity's whole screen, as MainActivity sets it inside the theme. */
@Composable
fun MainScreen(activity: MainActivity) {
    MainActivityContent(activity).Content()
}
