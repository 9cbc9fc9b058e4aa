package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.ui.theme.surfaceCard

/**
 * Renders the bookmark at items[index]. The index must lie within items. Tapping anywhere on the
 * card jumps to the bookmark.
 */
@Composable
private fun LazyItemScope.BookmarkItemContent(
    items: List<Bookmark>,
    onJumpBookmark: (Bookmark) -> Unit,
    onDeleteBookmark: (Bookmark) -> Unit,
    modeAccent: Color,
    index: Int,
) {
    val bookmark = items[index]
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onJumpBookmark(bookmark) },
        shape = RoundedCornerShape(12.dp),
        color = surfaceCard,
    ) {
        // Deletion is handed to the row content, separate from the card-wide jump click.
        BookmarkRowContent(bookmark, modeAccent, onDeleteBookmark)
    }
}
