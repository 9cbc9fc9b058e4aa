package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.model.YouTubeSearchItem
import com.syrolin.audiobooks.player.VaultSyncUiState
import com.syrolin.audiobooks.ui.theme.surfaceCard

/**
 * Tapping anywhere on the card calls onClick. onClick is also passed into the content, which may
 * attach it to inner elements as well.
 */
@Composable
private fun YouTubeResultRowCard( item: YouTubeSearchItem, onClick: () -> Unit, onFirstAction: () -> Unit, onSecondAction: () -> Unit, ) { val shape = RoundedCornerShape(14.dp); val cardColor = surfaceCard; Surface(modifier = Modifier .fillMaxWidth() .clickable(onClick = onClick), shape = shape, color = cardColor, ) { YouTubeResultRowCardContent(item, onClick, onFirstAction, onSecondAction) } }

/**
 * The Surface itself is not clickable, so onClick fires only where the content wires it up.
 */
@Composable
private fun YouTubeEmptySearchCard(resultCount: Int, onClick: () -> Unit, onSearch: (String) -> Unit, ) { val shape = RoundedCornerShape(16.dp); val cardColor = surfaceCard; Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = cardColor, ) { YouTubeEmptySearchCardContent(onSearch, resultCount, onClick) } }

/**
 * The remembered fields read initialIndex and hubUrl only on first composition, so later changes
 * to either parameter do not reset them. A blank hubUrl falls back to a built-in default hub URL.
 * The account list is refilled by the effect each time state.unlockedAccounts changes. Tapping
 * outside the dialog or pressing back calls onDismiss, just like the dismiss button.
 */
@Composable
private fun BackupAndHaRiLoginModal( initialIndex: Int, hubUrl: String, state: VaultSyncUiState, isBusy: Boolean, isVisible: Boolean, onDismiss: () -> Unit, onLogin: (String, String, String) -> Unit, onHubUrlChange: (String) -> Unit, onUsernameChange: (String) -> Unit, onPasswordChange: (String) -> Unit, onAccountsSelected: (List<HaRiVaultAccount>) -> Unit, onTokenChange: (String) -> Unit, onFolderChange: (String) -> Unit, onKeyChange: (String) -> Unit, onSecretChange: (String) -> Unit, onSelectAccount: (String) -> Unit, onRemoveAccount: (String) -> Unit, onToggle: (Boolean) -> Unit, ) { val selectedIndex = remember { mutableIntStateOf(initialIndex) }; val username = remember { mutableStateOf("") }; val showPassword = remember { mutableStateOf(false) }; val hubUrlState = remember { mutableStateOf(hubUrl.ifBlank { "https://hub.vault-sync.example" }) }; val password = remember { mutableStateOf("") }; val token = remember { mutableStateOf("") }; val folder = remember { mutableStateOf("") }; val accounts = remember { mutableStateListOf<HaRiVaultAccount>() }; LaunchedEffect(state.unlockedAccounts) { backupAndHaRiLoginModalEffect(state, accounts) }; AlertDialog( onDismissRequest = onDismiss, confirmButton = { BackupAndHaRiLoginModalConfirmButton(state, onAccountsSelected, selectedIndex, accounts) }, dismissButton = { BackupAndHaRiLoginModalDismissButton(onDismiss) }, title = { BackupAndHaRiLoginModalTitle() }, text = { BackupAndHaRiLoginModalBody(state, isVisible, onKeyChange, isBusy, onTokenChange, onPasswordChange, onLogin, accounts, selectedIndex, onRemoveAccount, onSelectAccount, username, showPassword, onFolderChange, onSecretChange, onToggle, token, onUsernameChange, onHubUrlChange, hubUrlState, password, folder) }, ) }
