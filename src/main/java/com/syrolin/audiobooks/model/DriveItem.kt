/*
 * Holds one listed file or folder; only id, name and mimeType lack defaults.
 */
package com.syrolin.audiobooks.model

data class DriveItem(
    val id: String,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long = 0,
    val thumbnailLink: String = "",
    val isFolder: Boolean = false,
    val modifiedTime: String = ""
)
