package com.syrolin.audiobooks.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.syrolin.audiobooks.model.Audiobook
import com.syrolin.audiobooks.model.DriveItem
import com.syrolin.audiobooks.model.MediaPlaylist

// Setters backing the delegated state values held by the screen's composables.

internal fun setStringState5(state: MutableState<String>, s: String) {
    // Assigning value is a snapshot state write, so any composable that read this state is
    // recomposed with the new value.
    state.value = s
}

internal fun setStringState8(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Private, so only code in this file can set this state.
 */
private fun setStringState11(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * The state is nullable, so passing null is accepted and stored as is; readers must handle a null
 * value.
 */
private fun setIntegerState17(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}

/**
 * Replaces the whole Audiobook object held by the state.
 */
internal fun setAudiobookState32(state: MutableState<Audiobook>, audiobook: Audiobook) {
    state.value = audiobook
}

internal fun setDriveItemState35(state: MutableState<DriveItem>, item: DriveItem) {
    state.value = item
}

internal fun setStringState38(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setPlaylistState41(state: MutableState<MediaPlaylist>, playlist: MediaPlaylist) {
    state.value = playlist
}

internal fun setStringState148(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState154(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writing longValue stores the primitive directly, with no boxing to Long as a MutableState<Long>
 * would need.
 */
internal fun setLongState178(state: MutableLongState, l: Long) {
    state.longValue = l
}

/**
 * Writing intValue stores the primitive directly, with no boxing to Int.
 */
internal fun setIntState190(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setStringState193(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState200(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState203(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState206(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState209(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setIntState231(state: MutableIntState, i: Int) {
    state.intValue = i
}

internal fun setStringState234(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState237(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState240(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState243(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState246(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState249(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState252(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState255(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState258(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setStringState261(state: MutableState<String>, s: String) {
    state.value = s
}
