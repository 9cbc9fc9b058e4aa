/*
 * Picks the confirm button's label from the shared tab index: tabs 0 and 1 each get their own
 * label, and any other index falls back to a third.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class MultiAccountConnectDialogButtonContent(
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading intValue during composition makes the label recompose whenever the tab changes.
        val selectedTab = tab.intValue
        Text(
            when (selectedTab) {
                0 -> "Nạp tài khoản"
                1 -> "Chọn tài khoản Google"
                else -> "Thêm"
            },
        )
    }
}
