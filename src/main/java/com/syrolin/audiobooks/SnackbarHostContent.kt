/*
 * Displays the snackbars queued on the given SnackbarHostState, such as the toast messages
 * collectToasts shows.
 */
package com.syrolin.audiobooks

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun SnackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}
