/*
 * Renders a whole number of seconds as a small centred label, so 5 becomes "5s", in 9sp text with
 * 7dp of vertical padding.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CompactSettingsModalSecondsLabel(seconds: Int) {
    // With softWrap off and maxLines set to 1, a longer value such as 120 still shows "120s" on
    // one line rather than wrapping in a narrow slot.
    Text(
        "${seconds}s",
        modifier = Modifier.padding(vertical = 7.dp),
        fontSize = 9.sp,
        textAlign = TextAlign.Center,
        softWrap = false,
        maxLines = 1
    )
}
