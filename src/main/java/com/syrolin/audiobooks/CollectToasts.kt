/*
 * Asks for permission to post notifications on Android 13 and later, then shows each message from
 * the view model's toast flow as a snackbar.
 */
package com.syrolin.audiobooks

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectToasts(
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activity: MainActivity,
    snackbarHostState: SnackbarHostState,
) {
    // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions skip
    // the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // collectLatest cancels a snackbar still showing when a newer message arrives.
    activity.viewModel.toastMessage.collectLatest { msg ->
        snackbarHostState.showSnackbar(msg)
    }
}
