/*
 * Draws one bookmark row in a lazy list. The bookmark at items[index] sits in a rounded card;
 * clicking anywhere on the card jumps to that bookmark. BookmarkItemContent picks the bookmark and
 * builds the card, and BookmarkRowContent lays out the note and a Delete button inside it.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.ui.theme.SurfaceCard
import com.syrolin.audiobooks.ui.theme.TextPrimary

@Composable
internal fun LazyItemScope.BookmarkItemContent(
    items: List<Bookmark>,
    onJumpBookmark: (Bookmark) -> Unit,
    onDeleteBookmark: (Bookmark) -> Unit,
    modeAccent: Color,
    index: Int,
) {
    // items[index] throws if index is outside the list, so index must come from the same list the
    // lazy list was built from.
    val bookmark = items[index]
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onJumpBookmark(bookmark) },
        shape = RoundedCornerShape(12.dp),
        color = SurfaceCard,
    ) {
        BookmarkRowContent(bookmark, modeAccent, onDeleteBookmark)
    }
}

@Composable
private fun BookmarkRowContent(bookmark: Bookmark, modeAccent: Color, onDeleteBookmark: (Bookmark) -> Unit) {
    Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the note all the width the Delete button leaves, so a long note wraps
        // instead of pushing the button out of the row.
        Text(text = bookmark.note, color = TextPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = { onDeleteBookmark(bookmark) }) { Text("Delete", color = modeAccent) }
    }
}
