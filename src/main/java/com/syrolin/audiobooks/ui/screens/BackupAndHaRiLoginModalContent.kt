/*
 * Renders the body of a two-tab modal: the first tab drives app backup actions, and the second
 * imports accounts from an encrypted vault and lets the user pick which of the unlocked accounts
 * to take. Apart from scroll position, it keeps no state of its own. The tab index, every text
 * field, the password-visibility flag and the email selection live in holders passed in by the
 * caller, so they survive recomposition and the caller can read them. Each action button only
 * hands the current field values to a callback, and the outcome comes back through vaultState as
 * loading, error, status, hint and unlocked-account data. The loading, error and status banners
 * sit above the tab content, so they show on both tabs.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrolin.audiobooks.cloud.HaRiVaultClient
import com.syrolin.audiobooks.player.VaultSyncUiState
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.SkyPrimary
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

/**
 * The parameters fall into three groups: read-only inputs (vaultState and the two Boolean flags
 * that decide which optional buttons appear), action callbacks, and mutable holders the caller
 * owns. Backup-tab callbacks receive backupPwdState's text and vault-tab callbacks receive
 * masterPwdState's text. onCheckCloudflareUpdate is called with false by the check button and true
 * by the update button.
 */
@Composable
fun BackupAndHaRiLoginModalContent(
    vaultState: VaultSyncUiState,
    hasPendingEncryptedBackup: Boolean,
    onUnlockPendingBackup: (String) -> Unit,
    hasConnectedOAuthDrive: Boolean,
    onPullAppBackupFromDrive: (String) -> Unit,
    onUnlockPendingVault: (String) -> Unit,
    onPullVaultFromServer: (String, String, String) -> Unit,
    selectedEmails: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    tabState: androidx.compose.runtime.MutableIntState,
    onPullCloudflareBackup: (String) -> Unit,
    onPushCloudflareBackup: (String) -> Unit,
    backupPwdState: androidx.compose.runtime.MutableState<String>,
    showPwdState: androidx.compose.runtime.MutableState<Boolean>,
    onPickBackupFileToRestore: (String) -> Unit,
    onExportAppBackupToFile: (String) -> Unit,
    onCheckCloudflareUpdate: (Boolean) -> Unit,
    masterPwdState: androidx.compose.runtime.MutableState<String>,
    onPickVaultFile: (String) -> Unit,
    onPullVaultFromDrive: (String) -> Unit,
    serverUrlState: androidx.compose.runtime.MutableState<String>,
    dashboardPwdState: androidx.compose.runtime.MutableState<String>,
    accountSearchState: androidx.compose.runtime.MutableState<String>
) {
    // The account list further down is emitted as plain rows, not a lazy list, so it lengthens
    // this column and depends on this scroll to stay reachable when many accounts are unlocked.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        // Only index 0 shows the backup content; the content branch below treats any other value
        // as the vault tab.
        TabRow(selectedTabIndex = tabState.intValue) {
            Tab(selected = tabState.intValue == 0, onClick = { tabState.intValue = 0 }, text = { Text("Sao lưu", fontSize = 12.sp) })
            Tab(selected = tabState.intValue == 1, onClick = { tabState.intValue = 1 }, text = { Text("HaRiLOGIN", fontSize = 12.sp) })
        }
        Spacer(Modifier.height(10.dp))
        // This indicator is purely visual: the buttons below stay enabled while loading, so a
        // second tap still reaches its callback.
        if (vaultState.isLoading) {
            Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = AmberAccent,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Đang xử lý đồng bộ...",
                    color = AmberAccent,
                    fontSize = 12.sp
                )
            }
        }
        // isNullOrBlank hides the banner for a null or whitespace-only message, so orEmpty below
        // only satisfies the nullable type. The error and status banners can both appear at once,
        // with the error first.
        if (!vaultState.errorMessage.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFEF4444).copy(alpha = 0.15f)
            ) {
                Text(
                    vaultState.errorMessage.orEmpty(),
                    color = Color(0xFFEF4444),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(10.dp)
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        // Shown under the same rule as the error banner, in the success colour.
        if (!vaultState.statusMessage.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = EmeraldOffline.copy(alpha = 0.15f)
            ) {
                Text(
                    vaultState.statusMessage.orEmpty(),
                    color = EmeraldOffline,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(10.dp)
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        // Backup branch. Every button here sends the lock password exactly as typed, with no check
        // before the call.
        if (tabState.intValue == 0) {
            Text(
                "Đồng bộ tức thì Sách, Nhạc, Playlist & vị trí đang nghe giữa Android và iPad qua Cloudflare (không cần cài lại APK):",
                color = TextSecondary,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
            // The two weighted buttons split the row evenly; Pull and Push differ only in which
            // callback they call.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onPullCloudflareBackup(backupPwdState.value) },
                    Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldOffline),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                ) { Text("Pull", maxLines = 1) }
                Button(
                    onClick = { onPushCloudflareBackup(backupPwdState.value) },
                    Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = SkyPrimary),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
                ) { Text("Push", maxLines = 1) }
            }
            Spacer(Modifier.height(8.dp))
            // showPwdState is shared with the master and dashboard password fields on the other
            // tab, so revealing this field also reveals those.
            OutlinedTextField(
                value = backupPwdState.value,
                onValueChange = { backupPwdState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mật khẩu khóa", fontSize = 11.sp) },
                visualTransformation = if (showPwdState.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { showPwdState.value = !showPwdState.value }, modifier = Modifier.size(32.dp)) {
                        Icon(if (showPwdState.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null, tint = TextSecondary, modifier = Modifier.size(16.dp))
                    }
                },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))
            // The unlock button exists only while the caller reports an encrypted backup waiting
            // for its password; it retries with the current lock password.
            if (hasPendingEncryptedBackup) {
                Button(
                    onClick = { onUnlockPendingBackup(backupPwdState.value) },
                    Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldOffline)
                ) { Text("Mở khóa", maxLines = 1); Spacer(Modifier.width(4.dp)); Icon(Icons.Outlined.LockOpen, null, Modifier.size(16.dp)) }
                Spacer(Modifier.height(8.dp))
            }
            // Restore and export both pass the lock password, so a file exported with one password
            // needs that same text typed here to be restored.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilledTonalButton(
                    onClick = { onPickBackupFileToRestore(backupPwdState.value) },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) { Text("Khôi phục", maxLines = 1); Spacer(Modifier.width(2.dp)); Icon(Icons.Outlined.Restore, null, Modifier.size(14.dp)) }
                OutlinedButton(
                    onClick = { onExportAppBackupToFile(backupPwdState.value) },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) { Text("Xuất", maxLines = 1); Spacer(Modifier.width(2.dp)); Icon(Icons.Outlined.FileDownload, null, Modifier.size(14.dp)) }
            }
            // The Drive pull button appears only when the caller reports a connected OAuth drive;
            // otherwise the row above ends the backup actions.
            if (hasConnectedOAuthDrive) {
                Spacer(Modifier.height(6.dp))
                FilledTonalButton(
                    onClick = { onPullAppBackupFromDrive(backupPwdState.value) },
                    Modifier.fillMaxWidth()
                ) { Text("Drive", maxLines = 1); Spacer(Modifier.width(4.dp)); Icon(Icons.Outlined.CloudDownload, null, Modifier.size(16.dp)) }
            }
            HorizontalDivider(Modifier.padding(vertical = 10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Check passes false; the update button below passes true to the same callback.
                OutlinedButton(
                    onClick = { onCheckCloudflareUpdate(false) },
                    modifier = Modifier.weight(1f)
                ) { Text("Kiểm tra", maxLines = 1); Spacer(Modifier.width(1.dp)); Icon(Icons.Outlined.Assignment, null, Modifier.size(13.dp)) }
                OutlinedButton(
                    onClick = { onCheckCloudflareUpdate(true) },
                    modifier = Modifier.weight(1f)
                ) { Text("Cập nhật", maxLines = 1); Spacer(Modifier.width(1.dp)); Icon(Icons.Outlined.Sync, null, Modifier.size(13.dp)) }
            }
        } else {
            // Vault branch. Its file, Drive and unlock actions use masterPwdState, and the server
            // action uses all three vault fields.
            Text(
                "Giải mã Zero-Knowledge (PBKDF2 60.000 vòng) trực tiếp trên máy — lấy 2 tài khoản hoặc bao nhiêu tùy ý:",
                color = TextSecondary,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(8.dp))
            // This field shares showPwdState with the lock password field, so one eye toggle
            // controls both.
            OutlinedTextField(
                value = masterPwdState.value,
                onValueChange = { masterPwdState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mật khẩu Master Switch", fontSize = 11.sp) },
                visualTransformation = if (showPwdState.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { showPwdState.value = !showPwdState.value }, modifier = Modifier.size(32.dp)) {
                        Icon(if (showPwdState.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null, tint = TextSecondary, modifier = Modifier.size(16.dp))
                    }
                },
                singleLine = true
            )
            // hint is a non-null String here; the line appears only when it has a non-whitespace
            // character.
            if (vaultState.hint.isNotBlank()) {
                Text("Gợi ý mật khẩu két: ${vaultState.hint}", color = AmberAccent, fontSize = 11.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // With the Drive button present, both weighted buttons take half the row each;
                // without it, the file button fills the row alone.
                FilledTonalButton(
                    onClick = { onPickVaultFile(masterPwdState.value) },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) { Text("Chọn file", maxLines = 1); Spacer(Modifier.width(2.dp)); Icon(Icons.Outlined.FileOpen, null, Modifier.size(14.dp)) }
                if (hasConnectedOAuthDrive) {
                    FilledTonalButton(
                        onClick = { onPullVaultFromDrive(masterPwdState.value) },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                    ) { Text("Drive", maxLines = 1); Spacer(Modifier.width(2.dp)); Icon(Icons.Outlined.CloudDownload, null, Modifier.size(14.dp)) }
                }
            }
            // The unlock button disappears as soon as any account is unlocked, even if a bundle is
            // still flagged pending.
            if (vaultState.hasPendingBundle && vaultState.unlockedAccounts.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Button(
                    onClick = { onUnlockPendingVault(masterPwdState.value) },
                    Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = EmeraldOffline)
                ) { Text("Mở khóa", maxLines = 1); Spacer(Modifier.width(4.dp)); Icon(Icons.Outlined.LockOpen, null, Modifier.size(16.dp)) }
            }
            Spacer(Modifier.height(8.dp))
            Text("Hoặc kéo trực tiếp từ máy chủ HaRiLOGIN:", color = TextSecondary, fontSize = 11.sp)
            LazyRow(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Tapping a preset replaces the whole server URL field with that preset,
                // discarding whatever was typed.
                items(HaRiVaultClient.SERVER_PRESETS) { preset ->
                    SuggestionChip(
                        onClick = { serverUrlState.value = preset },
                        label = { Text(preset, fontSize = 10.sp) }
                    )
                }
            }
            OutlinedTextField(
                value = serverUrlState.value,
                onValueChange = { serverUrlState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Server URL", fontSize = 11.sp) },
                singleLine = true
            )
            Spacer(Modifier.height(4.dp))
            // Masking follows the shared showPwdState, but this field has no eye icon, so only the
            // toggles on the other two password fields change it.
            OutlinedTextField(
                value = dashboardPwdState.value,
                onValueChange = { dashboardPwdState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mật khẩu Admin Dashboard", fontSize = 11.sp) },
                visualTransformation = if (showPwdState.value) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true
            )
            Spacer(Modifier.height(6.dp))
            // Arguments go in the order server URL, dashboard password, master password;
            // reordering them here would send each value to the wrong parameter.
            Button(
                onClick = { onPullVaultFromServer(serverUrlState.value, dashboardPwdState.value, masterPwdState.value) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Kết nối", maxLines = 1) }
            // The selection section appears only after at least one account is unlocked.
            if (vaultState.unlockedAccounts.isNotEmpty()) {
                HorizontalDivider(Modifier.padding(vertical = 10.dp))
                // The count is selectedEmails.size over all unlocked accounts, not over the
                // filtered list. For example, with 5 accounts and 2 selected, the header reads 2/5
                // even while the search hides both selected rows.
                Text(
                    "Chọn tài khoản muốn đưa sang HaRiPLAY (Đã chọn ${selectedEmails.size}/${vaultState.unlockedAccounts.size}):",
                    color = EmeraldOffline,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Clearing first keeps the list free of duplicates, then the first two
                    // accounts in list order are added. With one unlocked account, only that one
                    // is selected.
                    SuggestionChip(
                        onClick = {
                            selectedEmails.clear()
                            vaultState.unlockedAccounts.take(2).forEach { selectedEmails.add(it.email) }
                        },
                        label = { Text("2", fontSize = 10.sp) }
                    )
                    // Clear then add every email, so repeated taps don't grow the list. Duplicate
                    // emails across accounts would still appear twice.
                    SuggestionChip(
                        onClick = {
                            selectedEmails.clear()
                            vaultState.unlockedAccounts.forEach { selectedEmails.add(it.email) }
                        },
                        label = { Text("Tất cả", fontSize = 10.sp) }
                    )
                    // Empties the selection; the rows recompose unchecked because they read from
                    // this same list.
                    SuggestionChip(
                        onClick = { selectedEmails.clear() },
                        label = { Text("Xoá", fontSize = 10.sp) }
                    )
                }
                OutlinedTextField(
                    value = accountSearchState.value,
                    onValueChange = { accountSearchState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Tìm account", fontSize = 10.sp) },
                    singleLine = true
                )
                Spacer(Modifier.height(6.dp))
                // A blank search shows every account. Otherwise an account stays if the text is a
                // case-insensitive substring of its email, title or node; for example, "GM" keeps
                // an account whose email contains "gmail".
                vaultState.unlockedAccounts.filter {
                    accountSearchState.value.isBlank() ||
                        it.email.contains(accountSearchState.value, ignoreCase = true) ||
                        it.title.contains(accountSearchState.value, ignoreCase = true) ||
                        it.node.contains(accountSearchState.value, ignoreCase = true)
                }.forEach { acc ->
                    val isSelected = selectedEmails.contains(acc.email)
                    // isSelected is read during composition, and tapping the row toggles based on
                    // it. Because selectedEmails is snapshot state, each change recomposes the row
                    // with a fresh value. Selection is keyed by email, so accounts sharing an
                    // email toggle together.
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            if (isSelected) selectedEmails.remove(acc.email) else selectedEmails.add(acc.email)
                        }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The contains check on add keeps the checkbox from inserting an email
                        // already present. The row click needs no such check because it adds only
                        // when isSelected was false.
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = { checked ->
                                if (checked) {
                                    if (!selectedEmails.contains(acc.email)) selectedEmails.add(acc.email)
                                } else {
                                    selectedEmails.remove(acc.email)
                                }
                            }
                        )
                        // The weight lets the text column take the width left over after the
                        // checkbox, so long emails wrap instead of pushing it off.
                        Column(Modifier.weight(1f)) {
                            Text(acc.email, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            // The node is prefixed in brackets only when non-blank. The rest of
                            // the line and its colour depend solely on hasDriveOAuthToken: emerald
                            // text when a Drive token is present, amber text otherwise.
                            Text(
                                "${if (acc.node.isNotBlank()) "[${acc.node}] " else ""}${if (acc.hasDriveOAuthToken) "Sẵn Token GDrive" else "Sẵn 2FA/Pass ủy quyền nhanh"}",
                                color = if (acc.hasDriveOAuthToken) EmeraldOffline else AmberAccent,
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
