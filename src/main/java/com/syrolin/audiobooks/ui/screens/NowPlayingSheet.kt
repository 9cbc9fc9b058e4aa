/*
 * Draws the player UI as a compact bar and a full modal bottom sheet, both fed by one
 * ActivePlayerUiState snapshot. User actions go out through callbacks; the composables never touch
 * the player themselves. The media category picks the accent colour. It also decides whether the
 * transport uses previous/next track buttons ("music style") or timed seeks. YouTube counts as
 * music style whenever its resume setting is off. The full sheet keeps its own remembered state
 * for the slider drag and for four dialogs, and each dialog clears its own flag when it is used.
 * SubBtn is the small labelled toggle shared by the sheet's secondary row.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.model.SleepTimerState
import com.syrolin.audiobooks.player.ActivePlayerUiState
import com.syrolin.audiobooks.ui.theme.BookCoverThumb
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.BgDark
import com.syrolin.audiobooks.ui.theme.SkyPrimary
import com.syrolin.audiobooks.ui.theme.SurfaceCard
import com.syrolin.audiobooks.ui.theme.SurfaceElevated
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary
import kotlin.math.max

/**
 * Accent colours per category. Audiobooks use the theme's SkyPrimary.
 */
private val MusicPlayerAccent = MusicAccent
/**
 * Audiobooks have no constant here; they take SkyPrimary straight from the theme in each `when`
 * below.
 */
internal val YouTubePlayerAccent = YouTubeAccent

/**
 * Collapsed player strip: tapping anywhere on it except its buttons calls onExpand. The left
 * button and the optional next button switch between track skipping and seeking according to the
 * category and youtubeResumeEnabled. The left button only calls onRewindOrPrev; rewindSeconds is
 * used for nothing but its accessibility label, so the caller decides what that tap actually does.
 */
@Composable
fun MiniPlayerBar(
    state: ActivePlayerUiState,
    rewindSeconds: Int,
    youtubeResumeEnabled: Boolean = true,
    onExpand: () -> Unit,
    onRewindOrPrev: () -> Unit,
    onTogglePlay: () -> Unit,
    onNextTrack: () -> Unit
) {
    // With no media, nothing is emitted, so the caller can place the bar unconditionally.
    if (!state.hasMedia) return

    // Music, and YouTube with resume turned off, get track navigation; audiobooks and resumable
    // YouTube get a rewind button and no next button.
    val isMusicStyle = state.category == MediaCategory.MUSIC ||
        (state.category == MediaCategory.YOUTUBE && !youtubeResumeEnabled)
    // An exhaustive `when` with no else branch: adding a MediaCategory value will not compile
    // until it gets an accent here and in the full sheet.
    val accentColor = when (state.category) {
        MediaCategory.MUSIC -> MusicPlayerAccent
        MediaCategory.YOUTUBE -> YouTubePlayerAccent
        MediaCategory.AUDIOBOOK -> SkyPrimary
    }
    // getOrNull returns null for an empty queue or an out-of-range index, so the heading falls
    // back to the item title instead of throwing.
    val currentTrack = state.queue.getOrNull(state.currentTrackIndex)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onExpand),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        color = SurfaceElevated,
        tonalElevation = 10.dp
    ) {
        Column {
            // The bar is hidden while the duration is unknown or zero, which also keeps the
            // division below from producing NaN or infinity.
            if (state.currentDurationMs > 0) {
                // Example: position 30000 ms with duration 120000 ms gives 0.25. A position past
                // the end is clamped to 1.
                LinearProgressIndicator(
                    progress = { (state.currentPositionMs.toFloat() / state.currentDurationMs).coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = accentColor,
                    trackColor = SurfaceCard
                )
            }
            // navigationBarsPadding sits on the row, not the Surface, so the rounded background
            // still reaches under the system navigation bar.
            Row(
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BookCoverThumb(
                    title = state.title,
                    coverUrl = state.coverUrl,
                    modifier = Modifier.size(46.dp),
                    cornerRadius = 10.dp
                )
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) lets the text column take all the width left by the cover and
                // buttons, so long titles ellipsize instead of pushing the buttons off screen.
                Column(modifier = Modifier.weight(1f)) {
                    // The current track or chapter title leads, and the overall item title moves
                    // into the subtitle.
                    Text(
                        text = currentTrack?.title ?: state.title,
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Music omits the speed suffix; the other two categories show the raw float,
                    // for example "(1.25x)".
                    val subtitle = when (state.category) {
                        MediaCategory.MUSIC -> "Music • ${state.title}"
                        MediaCategory.YOUTUBE -> "YouTube 0 QC • ${state.title} (${state.playbackSpeed}x)"
                        MediaCategory.AUDIOBOOK -> "Audiobook • ${state.title} (${state.playbackSpeed}x)"
                    }
                    Text(
                        text = subtitle,
                        color = accentColor,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = onRewindOrPrev) {
                    if (isMusicStyle) {
                        Icon(Icons.Default.SkipPrevious, contentDescription = "Previous", tint = TextPrimary)
                    } else {
                        Icon(Icons.Default.Replay, contentDescription = "Rewind $rewindSeconds s", tint = TextPrimary)
                    }
                }
                // The icon reflects state.isPlaying only; whether a tap plays or pauses is left to
                // onTogglePlay.
                IconButton(onClick = onTogglePlay) {
                    Icon(
                        if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = accentColor
                    )
                }
                // The next button appears only in music style, so the row has three buttons for
                // music and two otherwise.
                if (isMusicStyle) {
                    IconButton(onClick = onNextTrack) {
                        Icon(Icons.Default.SkipNext, contentDescription = "Next", tint = TextPrimary)
                    }
                }
            }
        }
    }
}

/**
 * Expanded player in a fully expanded ModalBottomSheet. It shows artwork, a seek slider, transport
 * controls and a secondary row that opens queue, speed, sleep and bookmark dialogs. The dialogs
 * are drawn outside the sheet's content lambda but inside this composable, and they are shown by
 * local flags. Every change to playback or settings goes through the callbacks. onUpdateSettings
 * receives a transform, so the caller applies it to its own current settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlayingFullSheet(
    state: ActivePlayerUiState,
    settings: AppSettings,
    sleepTimer: SleepTimerState,
    itemBookmarks: List<Bookmark>,
    onDismiss: () -> Unit,
    onTogglePlay: () -> Unit,
    onSeekToMs: (Long) -> Unit,
    onSeekDeltaSeconds: (Int) -> Unit,
    onPrevTrack: () -> Unit,
    onNextTrack: () -> Unit,
    onSelectQueueTrack: (Int) -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onChangeSpeed: (Float) -> Unit,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
    onSetSleepMinutes: (Int) -> Unit,
    onSetSleepEndOfTrack: () -> Unit,
    onCancelSleepTimer: () -> Unit,
    onAddBookmark: (String) -> Unit,
    onJumpBookmark: (Bookmark) -> Unit
) {
    // Nothing is shown without media, and the dialog flags are then never created.
    if (!state.hasMedia) return

    val isMusic = state.category == MediaCategory.MUSIC
    val isYouTube = state.category == MediaCategory.YOUTUBE
    // Same rule as the mini bar, but here it reads settings.youtubeResumeEnabled, so flipping the
    // Resume toggle below changes the layout on the next recomposition.
    val isMusicStyle = isMusic || (isYouTube && !settings.youtubeResumeEnabled)
    val accentColor = when (state.category) {
        MediaCategory.MUSIC -> MusicPlayerAccent
        MediaCategory.YOUTUBE -> YouTubePlayerAccent
        MediaCategory.AUDIOBOOK -> SkyPrimary
    }
    val currentTrack = state.queue.getOrNull(state.currentTrackIndex)

    // These flags are remembered only while the sheet is composed; dismissing the sheet and
    // reopening it starts with every dialog closed.
    var showQueueModal by remember { mutableStateOf(false) }
    var showSpeedModal by remember { mutableStateOf(false) }
    var showSleepModal by remember { mutableStateOf(false) }
    var showBookmarkModal by remember { mutableStateOf(false) }

    // isSeeking decouples the slider from playback updates during a drag, so incoming positions do
    // not yank the thumb back under the finger.
    var isSeeking by remember { mutableStateOf(false) }
    var seekFraction by remember { mutableFloatStateOf(0f) }
    // The 1 ms floor prevents division by zero when the duration is unknown. In that case progress
    // reads 0, and releasing the slider seeks to at most 1 ms.
    val duration = max(state.currentDurationMs, 1L)
    // Example: position 45000 ms of 180000 ms gives 0.25. On release, a drag to 0.5 of that
    // duration sends onSeekToMs(90000).
    val progress = (state.currentPositionMs.toFloat() / duration).coerceIn(0f, 1f)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BgDark,
        contentColor = TextPrimary
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BookCoverThumb(
                title = state.title,
                coverUrl = state.coverUrl,
                modifier = Modifier.size(220.dp),
                cornerRadius = 16.dp
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = currentTrack?.title ?: state.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = state.title,
                color = accentColor,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(12.dp))
            // While dragging, the slider follows the finger; the seek is sent on release.
            Slider(
                value = if (isSeeking) seekFraction else progress,
                onValueChange = {
                    isSeeking = true
                    seekFraction = it
                },
                onValueChangeFinished = {
                    onSeekToMs((seekFraction * duration).toLong())
                    isSeeking = false
                },
                colors = SliderDefaults.colors(thumbColor = accentColor, activeTrackColor = accentColor)
            )
            // Both labels format the raw state values, not the clamped duration, so an unknown
            // length shows as whatever formatDuration gives for 0.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(AudioFileUtils.formatDuration(state.currentPositionMs), color = TextSecondary, fontSize = 11.sp)
                Text(AudioFileUtils.formatDuration(state.currentDurationMs), color = TextSecondary, fontSize = 11.sp)
            }
            // The centre button is enlarged to 64 dp with a 48 dp icon. Its side buttons are
            // either previous/next or seek back/forward, following isMusicStyle.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (isMusicStyle) {
                    IconButton(onClick = onPrevTrack) {
                        Icon(Icons.Default.SkipPrevious, contentDescription = "Previous")
                    }
                } else {
                    // Rewind negates the configured seconds, so rewindSeconds = 15 sends
                    // onSeekDeltaSeconds(-15), while forward sends forwardSeconds unchanged.
                    IconButton(onClick = { onSeekDeltaSeconds(-settings.rewindSeconds) }) {
                        Icon(Icons.Default.Replay, contentDescription = "Rewind")
                    }
                }
                IconButton(onClick = onTogglePlay, modifier = Modifier.size(64.dp)) {
                    Icon(
                        if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = accentColor
                    )
                }
                if (isMusicStyle) {
                    IconButton(onClick = onNextTrack) {
                        Icon(Icons.Default.SkipNext, contentDescription = "Next")
                    }
                } else {
                    IconButton(onClick = { onSeekDeltaSeconds(settings.forwardSeconds) }) {
                        Icon(Icons.Default.FastForward, contentDescription = "Forward")
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Shuffle and repeat need isMusic, not isMusicStyle, so YouTube without resume gets
            // track skipping but no shuffle or repeat buttons.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                if (isMusic) {
                    SubBtn(Icons.Default.Shuffle, "Shuffle", state.shuffleEnabled, onToggleShuffle)
                    // Repeat shows as active for any mode other than off; moving through the modes
                    // is left entirely to onCycleRepeat.
                    SubBtn(Icons.Default.Repeat, "Repeat", state.repeatMode != Player.REPEAT_MODE_OFF, onCycleRepeat)
                }
                SubBtn(Icons.AutoMirrored.Filled.QueueMusic, "Queue", false) { showQueueModal = true }
                // The speed button's label doubles as the current value, for example "1.5x".
                SubBtn(Icons.Default.Speed, "${state.playbackSpeed}x", false) { showSpeedModal = true }
                SubBtn(Icons.Default.Bedtime, "Sleep", false) { showSleepModal = true }
                // Bookmarks are offered only where seeking is offered: audiobooks and resumable
                // YouTube. The label carries the bookmark count passed in, for example "Bookmark
                // (3)".
                if (!isMusicStyle) {
                    SubBtn(Icons.Default.Bookmark, "Bookmark (${itemBookmarks.size})", false) {
                        showBookmarkModal = true
                    }
                }
                if (isYouTube) {
                    // The toggle passes a transform rather than a new value, so the flip is
                    // computed against whatever settings the caller holds when it applies it.
                    SubBtn(Icons.Default.History, "Resume", settings.youtubeResumeEnabled) {
                        onUpdateSettings { it.copy(youtubeResumeEnabled = !it.youtubeResumeEnabled) }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }

    // Music style calls the list a queue and other modes call it chapters. Both list every entry
    // of state.queue.
    if (showQueueModal) {
        AlertDialog(
            onDismissRequest = { showQueueModal = false },
            confirmButton = {
                TextButton(onClick = { showQueueModal = false }) {
                    Text("Close")
                }
            },
            title = {
                Text(if (isMusicStyle) "Queue (${state.queue.size})" else "Chapters (${state.queue.size})")
            },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Rows are keyed by track.index, and LazyColumn requires its keys to be
                    // unique, so two tracks sharing an index would crash the list. Highlighting
                    // compares track.index with currentTrackIndex, while the heading above uses
                    // currentTrackIndex as a list position. The two agree only when each index
                    // equals its position.
                    items(state.queue, key = { it.index }) { track ->
                        val isCurrent = track.index == state.currentTrackIndex
                        Text(
                            text = track.title,
                            color = if (isCurrent) accentColor else TextPrimary,
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The selection is sent before the flag is cleared, and the
                                    // dialog closes on the same tap.
                                    onSelectQueueTrack(track.index)
                                    showQueueModal = false
                                }
                                .padding(vertical = 8.dp)
                        )
                    }
                }
            }
        )
    }

    // The speed dialog sends changes live with no confirm step: every slider move and chip tap
    // calls onChangeSpeed at once.
    if (showSpeedModal) {
        AlertDialog(
            onDismissRequest = { showSpeedModal = false },
            confirmButton = {
                TextButton(onClick = { showSpeedModal = false }) {
                    Text("Close")
                }
            },
            title = { Text("Playback speed") },
            text = {
                Column {
                    Text("Tốc độ: ${state.playbackSpeed}x", color = accentColor, fontWeight = FontWeight.Bold)
                    // With a range of 0.5 to 3.0 and 49 steps, the slider has 51 stops 0.05 apart,
                    // since 2.5 / 50 = 0.05. The chips below all fall on those stops.
                    Slider(
                        value = state.playbackSpeed,
                        onValueChange = onChangeSpeed,
                        valueRange = 0.5f..3.0f,
                        steps = 49
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                            SuggestionChip(
                                onClick = { onChangeSpeed(speed) },
                                label = { Text("${speed}x") }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Voice Boost: +${settings.voiceBoostDb} dB", fontSize = 13.sp)
                    // Fourteen steps over 0 to 15 snap the slider to whole decibels, so toInt()
                    // only drops floating-point noise. Each move writes settings through
                    // onUpdateSettings.
                    Slider(
                        value = settings.voiceBoostDb.toFloat(),
                        onValueChange = { value ->
                            onUpdateSettings { it.copy(voiceBoostDb = value.toInt()) }
                        },
                        valueRange = 0f..15f,
                        steps = 14
                    )
                }
            }
        )
    }

    // Each sleep action closes this dialog first and then forwards the choice. Plain dismissal
    // only closes it and leaves the timer as it was.
    if (showSleepModal) {
        SleepTimerModal(
            sleepTimer = sleepTimer,
            isMusicStyle = isMusicStyle,
            onDismiss = { showSleepModal = false },
            onSetSleepMinutes = { minutes ->
                showSleepModal = false
                onSetSleepMinutes(minutes)
            },
            onSetSleepEndOfTrack = {
                showSleepModal = false
                onSetSleepEndOfTrack()
            },
            onCancelSleepTimer = {
                showSleepModal = false
                onCancelSleepTimer()
            }
        )
    }

    if (showBookmarkModal) {
        // note is remembered inside the `if`, so it leaves composition with the dialog and every
        // opening starts with an empty note.
        var note by remember { mutableStateOf("") }
        // Save passes the note as typed, even when empty, and the caller decides the position. The
        // title reads currentPositionMs on each recomposition, so it keeps advancing while
        // playback runs.
        AlertDialog(
            onDismissRequest = { showBookmarkModal = false },
            confirmButton = {
                Button(onClick = {
                    onAddBookmark(note)
                    showBookmarkModal = false
                }) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { showBookmarkModal = false }) { Text("Cancel") }
            },
            title = {
                Text("Dấu trang tại ${AudioFileUtils.formatDuration(state.currentPositionMs)}")
            },
            text = {
                Column {
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note") }
                    )
                    if (itemBookmarks.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        LazyColumn(modifier = Modifier.heightIn(max = 180.dp)) {
                            // Existing bookmarks are keyed by id, so ids must be unique. Tapping
                            // one sends it to onJumpBookmark and closes the dialog without saving
                            // the note.
                            items(itemBookmarks, key = { it.id }) { bookmark ->
                                Text(
                                    text = "${AudioFileUtils.formatDuration(bookmark.positionMs)} ${bookmark.note}",
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            onJumpBookmark(bookmark)
                                            showBookmarkModal = false
                                        }
                                        .padding(vertical = 8.dp)
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Labelled icon button for the sheet's secondary row. The whole column is the click target.
 * isActive tints both the icon and the text amber; otherwise the icon is primary and the text
 * secondary. The label is used as the visible caption and as the icon's content description.
 */
@Composable
internal fun SubBtn(vector: ImageVector, label: String, isActive: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            vector,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = if (isActive) AmberAccent else TextPrimary
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = if (isActive) AmberAccent else TextSecondary,
            fontSize = 11.sp
        )
    }
}
