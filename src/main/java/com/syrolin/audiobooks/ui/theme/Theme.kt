/*
 * Sets up a fixed dark Material 3 color palette and wraps content in it. It also draws rounded
 * book covers: each shows a gradient picked from the title and a headphones icon, with a remote
 * image on top when a URL is given.
 */
package com.syrolin.audiobooks.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.absoluteValue

val BgDark = Color(0xFF0B0F19)
val SurfaceCard = Color(0xFF141C2E)
val SurfaceElevated = Color(0xFF1D2842)
val SkyPrimary = Color(0xFF38BDF8)
val AmberAccent = Color(0xFFF59E0B)
val EmeraldOffline = Color(0xFF22C55E)
val TextPrimary = Color(0xFFF8FAFC)
val TextSecondary = Color(0xFF94A3B8)

/**
 * Color roles not named here keep the defaults of darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = SkyPrimary,
    onPrimary = Color(0xFF061320),
    secondary = AmberAccent,
    onSecondary = Color(0xFF1F1300),
    tertiary = EmeraldOffline,
    background = BgDark,
    onBackground = TextPrimary,
    surface = SurfaceCard,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextSecondary,
)

@Composable
fun CloudBeatsTheme(content: @Composable () -> Unit) {
    // The dark scheme is used every time, whatever the system theme setting.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content,
    )
}

@Composable
fun BookCoverThumb(
    title: String,
    coverUrl: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 14.dp,
) {
    // There are five two-color gradients, and the index is the title hash modulo five. Kotlin's %
    // keeps the sign of the dividend, so a hash of -7 gives -2; absoluteValue turns that into
    // index 2, which keeps every index in 0..4.
    val gradients = listOf(
        listOf(Color(0xFF1E3A8A), Color(0xFF0EA5E9)),
        listOf(Color(0xFF4C1D95), Color(0xFFEC4899)),
        listOf(Color(0xFF065F46), Color(0xFF14B8A6)),
        listOf(Color(0xFF7C2D12), Color(0xFFF59E0B)),
        listOf(Color(0xFF1E293B), Color(0xFF6366F1)),
    )
    // The title's hash picks a stable placeholder gradient per book
    val gradient = gradients[(title.hashCode() % gradients.size).absoluteValue]
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Brush.linearGradient(gradient)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn before the image, so it sits underneath it as a placeholder.
        Icon(Icons.Rounded.Headphones, contentDescription = null, tint = Color.White.copy(alpha = 0.78f))
        // A blank URL skips loading, so only the gradient and the icon show.
        if (coverUrl.isNotBlank()) {
            // matchParentSize fills the box without changing its size. Crop fills the clipped
            // rounded shape with no empty bands.
            AsyncImage(
                model = coverUrl,
                contentDescription = title,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
