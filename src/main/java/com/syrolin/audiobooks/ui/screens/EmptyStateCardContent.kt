/*
 * Lays out the body of an empty-state card as a centred column: a category icon, a bold heading,
 * an explanatory line, then four actions. The isMusic flag picks the icon, the accent colour and
 * the Music or Audiobook label, so one composable serves both library categories. No state is held
 * here. Every button only hands its tap to the matching callback from the caller, and this
 * function draws no card surface of its own.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrolin.audiobooks.ui.theme.EmeraldOffline
import com.syrolin.audiobooks.ui.theme.SkyPrimary
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

@Composable
internal fun EmptyStateCardContent(
    isMusic: Boolean,
    onOpenLchau: () -> Unit,
    onOpenHothihuong: () -> Unit,
    onAddAccount: () -> Unit,
    onOpenAndroidDrive: () -> Unit
) {
    // Children stack from the top with 20dp padding on every side, and fixed spacers supply all
    // the vertical gaps between them.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When isMusic is true, the icon is the library icon tinted MusicAccent. When it is false,
        // the icon is headphones tinted SkyPrimary.
        val contentIcon = if (isMusic) Icons.Rounded.LibraryMusic else Icons.Rounded.Headphones
        val contentAccent = if (isMusic) MusicAccent else SkyPrimary
        // A null contentDescription marks the icon as decorative, because the heading below
        // already names the category.
        Icon(contentIcon, contentDescription = null, modifier = Modifier.size(44.dp), tint = contentAccent)
        Spacer(modifier = Modifier.height(10.dp))
        // This label is placed into the heading text, so isMusic true gives a heading that ends in
        // "cho mục Music".
        val categoryLabel = if (isMusic) "Music" else "Audiobook"
        Text(
            "Đã nạp sẵn 2 Google Drive cho mục $categoryLabel",
            color = TextPrimary,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            "Bấm chọn ngay 1 trong 2 tài khoản dưới đây để duyệt thư mục, nghe trực tiếp hoặc lưu vào thư viện (0 cần đăng nhập):",
            color = TextSecondary,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The first Drive button is always EmeraldOffline, whatever the category, which keeps it
        // visually distinct from the second button.
        Button(
            onClick = onOpenLchau,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = EmeraldOffline)
        ) { Text("Google Drive 1") }
        Spacer(modifier = Modifier.height(8.dp))
        // This repeats the contentAccent choice, so the second button matches the icon tint:
        // MusicAccent for music and SkyPrimary otherwise.
        Button(
            onClick = onOpenHothihuong,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (isMusic) MusicAccent else SkyPrimary)
        ) { Text("Google Drive 2") }
        Spacer(modifier = Modifier.height(8.dp))
        // Giving both outlined buttons weight 1f splits the remaining width evenly after the 8dp
        // gap, so a long label wraps inside its own half.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(
                onClick = onAddAccount,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp)
            ) { Text("Thêm TK Google Drive") }
            OutlinedButton(
                onClick = onOpenAndroidDrive,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp)
            ) { Text("Duyệt Android/data") }
        }
    }
}
