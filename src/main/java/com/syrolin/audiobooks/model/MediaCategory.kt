/*
 * Three fixed kinds; MediaPlaylist stores one as its category.
 */
package com.syrolin.audiobooks.model

enum class MediaCategory {
    AUDIOBOOK,
    MUSIC,
    YOUTUBE
}
