/*
 * Renders one cloud account as an input chip in a lazy list. The class holds the account list and
 * callbacks, and invoke looks up the item by index and passes it to a private row composable. The
 * row works out focus, provider and readiness, then wires the chip's click, label, icons and
 * remove action.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.player.CloudExplorerState

internal class HaRiPlaySingleScreenAccountItem(
    private val items: List<CloudAccount>,
    private val explorer: CloudExplorerState,
    private val onCloseExplorer: () -> Unit,
    private val onSelectAccountMode: (accountId: String, mode: String) -> Unit,
    private val onRemoveAccount: (accountId: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            HaRiAccountChipRow(
                item = items[index],
                explorer = explorer,
                onCloseExplorer = onCloseExplorer,
                onSelectAccountMode = onSelectAccountMode,
                onRemoveAccount = onRemoveAccount,
            )
        }
    }
}

@Composable
private fun LazyItemScope.HaRiAccountChipRow(
    item: CloudAccount,
    explorer: CloudExplorerState,
    onCloseExplorer: () -> Unit,
    onSelectAccountMode: (accountId: String, mode: String) -> Unit,
    onRemoveAccount: (accountId: String) -> Unit,
) {
    // Drives both the chip's selected state and the click handler's behaviour.
    val isFocused = explorer.selectedAccountId == item.id
    val isHari = item.provider == CloudProviderType.HARI_CLOUD_EDGE
    // Ready when the provider is HARI_CLOUD_EDGE or WEBDAV, or when either token is non-blank. For
    // example, any other provider with both tokens blank is not ready.
    val ready = isHari || item.provider == CloudProviderType.WEBDAV ||
        item.accessToken.isNotBlank() || item.refreshToken.isNotBlank()
    // The handler is keyed on focus, callbacks and item, so it is rebuilt when any of them changes
    // instead of keeping a stale isFocused.
    val handleClick = remember(isFocused, onCloseExplorer, onSelectAccountMode, item) {
        AccountRowClick(isFocused, onCloseExplorer, onSelectAccountMode, item)
    }

    InputChip(
        selected = isFocused,
        onClick = handleClick,
        label = { AccountEmailText(item, isHari)() },
        leadingIcon = { AccountProviderIcon(item, ready)() },
        trailingIcon = if (!isHari) {
            { RemoveAccountIcon(onRemoveAccount, item)() }
        } else null,
    )
}
