/*
 * Shows a live TOTP code and its countdown as small, extra-bold amber text. The value comes from
 * the TotpLiveCode given at construction, and invoke delegates to the private text composable.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.cloud.TotpLiveCode
import com.syrolin.audiobooks.ui.theme.AmberAccent

internal class HaRiPlaySingleScreenTotpText(
    private val liveTotp: TotpLiveCode,
) {
    @Composable
    operator fun invoke() {
        HaRiTotpTextImpl()
    }

    @Composable
    private fun HaRiTotpTextImpl() {
        Text(
            "2FA: ${liveTotp.code.chunked(3).joinToString(" ")} (${liveTotp.remainingSeconds}s)",
            Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = AmberAccent,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
