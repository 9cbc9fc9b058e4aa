/*
 * Draws an 18 dp rounded refresh icon tinted with the accent colour given at construction. invoke
 * only calls the private implementation composable, so the icon has no click handling of its own.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class HaRiPlaySingleScreenRefreshIcon(
    private val modeAccent: Color,
) {
    @Composable
    operator fun invoke() {
        HaRiRefreshIconImpl()
    }

    @Composable
    private fun HaRiRefreshIconImpl() {
        // Accessibility services announce this content description string.
        Icon(Icons.Rounded.Refresh, "Làm mới", Modifier.size(18.dp), tint = modeAccent)
    }
}
