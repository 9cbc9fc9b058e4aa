/*
 * Shows a bold 11sp label reading "+ Lưu vào " followed by targetLabel, in a fixed color that does
 * not come from the theme. Because it is a RowScope extension, it can only be called inside a
 * Row-scoped content slot.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/* ─── Helpers dùng chung ─────────────────────────────────────────────── */

/** Chữ đậm "+ Lưu vào <targetLabel>" */
@Composable
internal fun RowScope.SaveLabelContent(targetLabel: String) {
    Text(
        text = "+ Lưu vào $targetLabel",
        color = Color(0xFF061320),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
