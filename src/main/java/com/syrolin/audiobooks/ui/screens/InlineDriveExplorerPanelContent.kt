/*
 * Draws the inline Drive browser for one cloud account from a CloudExplorerState snapshot and the
 * flags passed in. It sends every user action back through the callback parameters and changes no
 * state itself. needsOAuthToken decides which sections appear: while it is true, only the header,
 * the vault/TOTP block and the list area are shown. The list area picks one of three states in a
 * fixed order: loading, then status message, then items. Breadcrumb taps go back to the caller as
 * an index into explorer.breadcrumbs.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.R
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.cloud.TotpLiveCode
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.CloudProviderType
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.player.CloudExplorerState
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary
import com.syrolin.audiobooks.ui.theme.SurfaceElevated
import com.syrolin.audiobooks.ui.theme.EmeraldOffline

/**
 * Contenu du panneau d'exploration Drive "INLINE" : en-tête du compte, bloc TOTP,
 * navigation Drive (mode + recherche), fil d'Ariane, boutons d'import et liste des éléments.
 */
@Composable
internal fun InlineDriveExplorerPanelContent(
    vaultHelper: HaRiVaultAccount?,
    needsOAuthToken: Boolean,
    liveTotp: TotpLiveCode?,
    account: CloudAccount,
    cloudSearchInput: String,
    onCloudSearchInputChange: (String) -> Unit,
    explorer: CloudExplorerState,
    modeAccent: Color,
    onBreadcrumb: (Int) -> Unit,
    onOpenFolder: (String, String) -> Unit,
    onPlaySingleFile: (DriveItem) -> Unit,
    onAddItemToPlaylist: (DriveItem) -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
    onCopySecretAutoClear: (String, String) -> Unit,
    onAuthorizeOAuthWithHint: (String) -> Unit,
    onOpenAndroidDriveApp: () -> Unit,
    onSelectMode: (String) -> Unit,
    onSearch: () -> Unit,
    onImportFolderHere: (Boolean) -> Unit,
    targetLabel: String,
) {
    // The outer padding applies to every section. The list at the bottom uses weight(1f) in this
    // Column, so it takes whatever height is left after the header rows.
    Column(Modifier.padding(10.dp)) {
        // Barre d'info (en-tête)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing OAuth token switches the icon to a key tinted amber. Otherwise the cloud
            // icon takes the mode accent. Both icons are decorative and have a null content
            // description.
            Icon(if (needsOAuthToken) Icons.Rounded.Key else Icons.Rounded.CloudDone, null, Modifier.size(18.dp), tint = if (needsOAuthToken) AmberAccent else modeAccent)
            Spacer(Modifier.width(6.dp))
            // Falls back to displayName only when the email is blank. For example, an email of ""
            // or "  " shows the display name instead. Long values are cut to one line with an
            // ellipsis.
            Text(account.email.ifBlank { account.displayName }, Modifier.weight(1f), color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The refresh helper is called with the accent and its result is invoked at once, so
            // it returns a composable function rather than drawing directly.
            IconButton(onClick = onRefresh, modifier = Modifier.size(30.dp)) { HaRiPlaySingleScreenRefreshIcon(modeAccent)() }
            IconButton(onClick = onClose, modifier = Modifier.size(30.dp)) { Icon(Icons.Rounded.Close, stringResource(R.string.cd_dismiss), Modifier.size(18.dp), tint = TextSecondary) }
        }

        // Bloc TOTP
        if (vaultHelper != null && (needsOAuthToken || liveTotp != null || vaultHelper.password.isNotBlank())) {
            // The block is reached only with a vault helper and at least one of three conditions:
            // a missing token, a live TOTP code, or a non-blank password. A vault with a blank
            // password, a valid token and no live code shows nothing here.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = SurfaceElevated,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .border(1.dp, EmeraldOffline.copy(alpha = 0.35f), RoundedCornerShape(12.dp)),
            ) { InlineDriveExplorerActions(
                liveTotp, onCopySecretAutoClear, account, vaultHelper,
                needsOAuthToken, modeAccent, onAuthorizeOAuthWithHint, onOpenAndroidDriveApp,
            ) }
        }

        // Navigation Drive (mode + recherche), masquée tant que le token OAuth manque.
        if (!needsOAuthToken && (account.provider == CloudProviderType.GOOGLE_DRIVE_OAUTH || account.provider == CloudProviderType.HARI_CLOUD_EDGE)) {
            // This row is limited to the two Drive-style provider types and appears only once the
            // token is present. Each chip compares explorer.mode with a fixed string. A mode value
            // other than "folder", "shared" or "starred" leaves no chip selected.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = explorer.mode == "folder", onClick = { onSelectMode("folder") }, label = { Text("My Drive") })
                FilterChip(selected = explorer.mode == "shared", onClick = { onSelectMode("shared") }, label = { Text("Shared") })
                FilterChip(selected = explorer.mode == "starred", onClick = { onSelectMode("starred") }, label = { Text("Starred") })
            }
            // Typing only forwards the text through onCloudSearchInputChange. A search starts only
            // from the trailing button, which calls onSearch.
            OutlinedTextField(
                value = cloudSearchInput,
                onValueChange = onCloudSearchInputChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.inline_drive_search)) },
                trailingIcon = { InlineDriveSearchButton(onSearch) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
        }

        // Fil d'Ariane et boutons d'import, masqués tant que le token OAuth manque.
        if (!needsOAuthToken) {
            LazyRow(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Crumbs are unkeyed pairs and the second value is the label. The position in the
                // list is what gets passed back to onBreadcrumb, so the caller must read it
                // against the same breadcrumbs list.
                itemsIndexed(explorer.breadcrumbs) { index, crumb -> BreadcrumbItem(crumb, index, explorer, modeAccent, onBreadcrumb) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Both import buttons share one callback. The filled button sends false and the
                // outlined button sends true. Each button has weight(1f), so the two split the row
                // width equally.
                Button(
                    onClick = { onImportFolderHere(false) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = modeAccent),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                ) { SaveLabelContent(targetLabel) }
                // Same shape and padding as the filled button, so both keep matching heights in
                // the Top-aligned row.
                OutlinedButton(
                    onClick = { onImportFolderHere(true) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    AddToDriveIcon(modeAccent)()
                    Spacer(Modifier.width(4.dp))
                    Text("Quét thư mục con", fontSize = 11.sp)
                }
            }
        }
        // This spacer sits outside the token check, so the list is always kept apart from whatever
        // section comes before it.
        Spacer(Modifier.height(6.dp))

        // Liste des dossiers/fichiers
        when {
            // Loading is checked first, so the spinner wins even when a status message or items
            // are also present.
            explorer.isLoading -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = modeAccent)
            }
            // A non-null message replaces the list completely, even when explorer.items still
            // holds entries from an earlier load.
            explorer.statusMessage != null -> Box(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = explorer.statusMessage,
                    color = AmberAccent,
                    fontSize = 12.sp
                )
            }
            else -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The item id is used as the lazy-list key. Compose requires these keys to be
                // unique, so two items with the same id in one list fail at runtime.
                items(explorer.items, key = { it.id }) { item ->
                    DriveItemRow(item, onOpenFolder, onPlaySingleFile, modeAccent, onAddItemToPlaylist)
                }
            }
        }
    }
}

/** One crumb of the path; the last one (the folder shown) is drawn in the mode accent. */
@Composable
private fun BreadcrumbItem(
    crumb: Pair<String, String>,
    index: Int,
    explorer: CloudExplorerState,
    modeAccent: Color,
    onBreadcrumb: (Int) -> Unit,
) {
    // A single-crumb path makes index 0 both the first and the current crumb, so it is shown
    // without a separator and in the accent colour. An empty breadcrumb list draws no crumbs.
    val isCurrent = index == explorer.breadcrumbs.lastIndex
    // For crumbs ("root", "My Drive") and ("x", "Books"), this renders "My Drive" and "› Books",
    // with Books bold in the accent. Because clickable comes before padding, the padded area also
    // responds to taps. The current crumb stays clickable and reports its own index.
    Text(
        if (index == 0) crumb.second else "› ${crumb.second}",
        Modifier.clickable(onClick = BreadcrumbItemClick(onBreadcrumb, index)).padding(horizontal = 4.dp, vertical = 2.dp),
        color = if (isCurrent) modeAccent else TextSecondary,
        fontSize = 12.sp,
        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
    )
}
