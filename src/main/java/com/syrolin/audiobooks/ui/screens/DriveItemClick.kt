package com.syrolin.audiobooks.ui.screens

import com.syrolin.audiobooks.model.DriveItem

/** Hành động click vào một [DriveItem]: folder → mở, audio → phát. */
internal fun DriveItemClick(
    item: DriveItem,
    onOpenFolder: (String, String) -> Unit,
    onPlaySingleFile: (DriveItem) -> Unit
) {
    // Anything not flagged as folder goes to playback; file type isn't checked.
    if (item.isFolder) onOpenFolder(item.id, item.name)
    else onPlaySingleFile(item)
}
