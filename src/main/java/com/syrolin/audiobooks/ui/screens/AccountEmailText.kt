/*
 * Renders an account's email, or its display name when the email is null or blank, as a single
 * 12sp line.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.syrolin.audiobooks.model.CloudAccount

class AccountEmailText(
    private val acc: CloudAccount,
    private val isBuiltInEdge: Boolean
) {
    @Composable
    operator fun invoke() {
        // Bold weight marks the built-in edge account; every other account shows normal weight.
        Text(
            text = acc.email?.takeIf { it.isNotBlank() } ?: acc.displayName,
            fontSize = 12.sp,
            fontWeight = if (isBuiltInEdge) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}
