package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.R
import com.syrolin.audiobooks.cloud.HaRiVaultAccount
import com.syrolin.audiobooks.cloud.TotpLiveCode
import com.syrolin.audiobooks.model.CloudAccount
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.EmeraldOffline

/**
 * Quick-login actions for one account: copying a 2FA code or password, starting OAuth, and opening
 * the Android Drive app.
 */
@Composable
fun InlineDriveExplorerActions(
    liveTotp: TotpLiveCode?,
    onCopySecretAutoClear: (label: String, value: String) -> Unit,
    account: CloudAccount,
    vaultHelper: HaRiVaultAccount,
    needsOAuthToken: Boolean,
    modeAccent: Color,
    onAuthorizeOAuthWithHint: (loginHint: String) -> Unit,
    onOpenAndroidDriveApp: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "H\u1ed7 tr\u1ee3 \u0110\u0103ng nh\u1eadp nhanh t\u1eeb HaRiLOGIN (RAM)",
                color = EmeraldOffline,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            // With no live TOTP the header row holds only the title.
            liveTotp?.let { code ->
                // Tapping the live 2FA badge copies the current code
                Surface(
                    modifier = Modifier.clickable {
                        // The label carries the account email so a copied code can be traced to
                        // its account; the value copied is the code shown when tapped.
                        onCopySecretAutoClear("Mã 2FA (${account.email})", code.code)
                    },
                    shape = RoundedCornerShape(8.dp),
                    color = AmberAccent.copy(alpha = 0.2f),
                ) {
                    Text(
                        code.code,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = AmberAccent,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Each present button takes weight(1f), so one to three buttons split the width evenly;
        // with all three, each gets a third of the width minus the 6.dp gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A blank or whitespace-only password hides the copy button rather than offering an
            // empty copy.
            if (vaultHelper.password.isNotBlank()) {
                OutlinedButton(
                    onClick = {
                        onCopySecretAutoClear("Mật khẩu (${account.email})", vaultHelper.password)
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // 10sp text with 12sp line height lets labels wrap to two lines inside narrow
                    // weighted buttons.
                    Text(
                        stringResource(R.string.auth_copy_password),
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                    )
                }
            }
            if (needsOAuthToken) {
                Button(
                    onClick = { onAuthorizeOAuthWithHint(account.email) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = modeAccent),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Text(
                        stringResource(R.string.auth_open_oauth),
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                    )
                }
            }
            // Always shown, whatever the password and token state, so the row never renders empty.
            FilledTonalButton(
                onClick = onOpenAndroidDriveApp,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(
                    stringResource(R.string.drive_open_google_android_app),
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                )
            }
        }
    }
}
