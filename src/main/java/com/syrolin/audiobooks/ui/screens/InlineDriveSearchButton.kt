package com.syrolin.audiobooks.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.syrolin.audiobooks.R

/**
 * Icon-only button, so the content description gives screen readers its label.
 */
@Composable
fun InlineDriveSearchButton(onSearch: () -> Unit) {
    IconButton(onClick = onSearch) {
        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.inline_drive_search))
    }
}
