package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.cloud.HaRiVaultCrypto
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.player.CloudExplorerState
import com.syrolin.audiobooks.ui.theme.TextSecondary
import com.syrolin.audiobooks.ui.theme.surfaceCard

/**
 * Two-state pill where the whole surface is the tap target. Selection changes the fill, the text
 * colour and the weight.
 */
@Composable
private fun ModeTogglePill(
    selected: Boolean,
    label: String,
    description: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    activeColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Unselected pills are transparent so the container behind them shows through.
    val bg = if (selected) activeColor else Color.Transparent
    val shape = RoundedCornerShape(10.dp)
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = shape,
        color = bg
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
        ) {
            Icon(icon, contentDescription = null, tint = if (selected) Color.White else TextSecondary, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                color = if (selected) Color.White else TextSecondary,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontSize = 11.sp
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "·",
                color = if (selected) Color.White.copy(alpha = 0.45f) else TextSecondary.copy(alpha = 0.5f),
                fontSize = 10.sp
            )
            Spacer(Modifier.width(4.dp))
            Text(
                description,
                color = if (selected) Color.White.copy(alpha = 0.78f) else TextSecondary.copy(alpha = 0.72f),
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                fontSize = 9.5.sp,
                lineHeight = 10.sp,
                maxLines = 1
            )
        }
    }
}

/** Inline drive explorer panel. */
@Composable
private fun InlineDriveExplorerPanel(
    account: CloudAccount,
    vaultAccount: HaRiVaultAccount?,
    explorerState: CloudExplorerState,
    category: MediaCategory,
    accent: Color,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    onClose: () -> Unit,
    onPageSelect: (Int) -> Unit,
    onCredentialsLogin: (String, String) -> Unit,
    onAutoPlayToggle: (Boolean) -> Unit,
    onItemOpen: (DriveItem) -> Unit,
    onItemPlay: (DriveItem) -> Unit,
    onCredentialsSave: (String, String) -> Unit,
    onFilterChange: (String) -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every category other than MUSIC is labelled "Audiobook".
    val catLabel = if (category == MediaCategory.MUSIC) "Music" else "Audiobook"
    // Sign-in is asked for only on OAuth Google Drive accounts with both tokens blank. Either
    // token alone counts as signed in.
    val needsSignIn = account.provider == com.syrolin.audiobooks.model.CloudProviderType.GOOGLE_DRIVE_OAUTH &&
        account.accessToken.isBlank() && account.refreshToken.isBlank()

    // Writing this state each tick is what triggers recomposition and a fresh code. Without the
    // ticker it would keep its first value.
    var tickMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the secret, so the ticker restarts when it changes and never starts when there is
    // none. The loop ends only when the effect is cancelled by leaving composition or by a key
    // change.
    LaunchedEffect(vaultAccount?.totpSecret) {
        if (vaultAccount?.totpSecret.isNullOrBlank()) return@LaunchedEffect
        while (true) {
            tickMs = System.currentTimeMillis()
            // A 500 ms tick means a changed code shows up at most about half a second late.
            kotlinx.coroutines.delay(500)
        }
    }
    // Recomputed for every new tick. Null when the secret is missing or blank, so no code is
    // shown.
    val totpLive = remember(vaultAccount?.totpSecret, tickMs) {
        vaultAccount?.totpSecret?.takeIf { it.isNotBlank() }?.let {
            HaRiVaultCrypto.computeTotp(it, tickMs)
        }
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 90.dp)
            .border(
                1.dp,
                accent.copy(alpha = 0.4f),
                RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        color = surfaceCard
    ) {
        // Filtering is hidden in this inline panel, while auto-play stays available.
        CloudProviderExplorerPage(
            title = "${account.displayName} $catLabel",
            subtitle = null,
            provider = account.provider,
            query = query,
            onQueryChange = onQueryChange,
            onSearchSubmit = { onSearchSubmit(it) },
            onBack = onBack,
            onClose = onClose,
            accent = accent,
            needsSignIn = needsSignIn,
            savedLabel = vaultAccount?.accountLabel,
            filterLabel = null,
            totpLive = totpLive,
            state = explorerState,
            onSignIn = onSignIn,
            onPageSelect = onPageSelect,
            onCredentialsLogin = { u, p -> onCredentialsLogin(u, p) },
            onAutoPlayToggle = onAutoPlayToggle,
            onItemOpen = onItemOpen,
            onItemPlay = onItemPlay,
            onCredentialsSave = { u, p -> onCredentialsSave(u, p) },
            onFilterChange = onFilterChange,
            onFilterReset = onReset,
            showFilterBar = false,
            showAutoPlay = true
        )
    }
}
