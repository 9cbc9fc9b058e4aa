/*
 * Draws three tabs bound to one shared index: each shows as selected when the index equals its
 * position and writes that position on click, which also drives the confirm button's label and
 * action.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun MultiAccountConnectDialogTabs(
    tab: MutableIntState,
) {
    Tab(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            text = { Text("Cấu hình") },
        )
        Tab(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            text = { Text("Google") },
        )
        Tab(
            selected = tab.intValue == 2,
            onClick = { tab.intValue = 2 },
            text = { Text("Link / WebDAV") },
        )
}
