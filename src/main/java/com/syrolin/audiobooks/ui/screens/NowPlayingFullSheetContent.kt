/*
 * Builds the expanded now-playing sheet from top to bottom: a mode chip with an optional
 * sleep-timer chip, the cover, titles, a seek slider with elapsed and remaining times, a five-slot
 * control row, and a bottom action bar. It keeps no playback state of its own. Everything it shows
 * comes from ActivePlayerUiState, AppSettings and SleepTimerState. User actions leave either
 * through callbacks or by writing MutableState flags that the caller owns, such as the modal
 * switches and the slider drag pair. While a drag is in progress, the slider and elapsed time read
 * dragFraction instead of liveFraction, and the seek is sent only once the drag ends.
 */
package com.syrolin.audiobooks.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistPlay
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Forward5
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.NotInterested
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Replay30
import androidx.compose.material.icons.rounded.Replay5
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.ShuffleOn
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.TimerOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player

import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.AudioFileUtils
import com.syrolin.audiobooks.model.Bookmark
import com.syrolin.audiobooks.model.SleepTimerState
import com.syrolin.audiobooks.player.ActivePlayerUiState
import com.syrolin.audiobooks.player.QueueDisplayTrack
import com.syrolin.audiobooks.ui.theme.BookCoverThumb
import com.syrolin.audiobooks.ui.theme.AmberAccent
import com.syrolin.audiobooks.ui.theme.SurfaceCard
import com.syrolin.audiobooks.ui.theme.SurfaceElevated
import com.syrolin.audiobooks.ui.theme.TextPrimary
import com.syrolin.audiobooks.ui.theme.TextSecondary

/**
 * The caller owns every MutableState passed in; this function only ever sets the modal flags to
 * true, so closing a modal must happen elsewhere. isMusicStyle chooses the control-row layout and
 * isMusic chooses the bottom bar; they are independent, so any mix of the two layouts can appear.
 */
@Composable
internal fun NowPlayingFullSheetContent(
    modalScope: ColumnScope,
    state: ActivePlayerUiState,
    track: QueueDisplayTrack?,
    accent: Color,
    liveFraction: Float,
    onSeekToMs: (Long) -> Unit,
    durationMs: Long,
    isYouTube: Boolean,
    onUpdateSettings: ((AppSettings) -> AppSettings) -> Unit,
    sleepTimer: SleepTimerState,
    settings: AppSettings,
    showSleepModal: MutableState<Boolean>,
    isDraggingSlider: MutableState<Boolean>,
    dragFraction: MutableFloatState,
    isMusicStyle: Boolean,
    onToggleShuffle: () -> Unit,
    onPrevTrack: () -> Unit,
    onSeekDeltaSeconds: (Int) -> Unit,
    onTogglePlay: () -> Unit,
    onNextTrack: () -> Unit,
    onCycleRepeat: () -> Unit,
    isMusic: Boolean,
    itemBookmarks: List<Bookmark>,
    showSpeedModal: MutableState<Boolean>,
    showQueueModal: MutableState<Boolean>,
    showBookmarkModal: MutableState<Boolean>,
) {
    // Everything is centred horizontally, so the cover, titles and controls line up on one axis,
    // while the full-width rows spread their own children.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Top row: YouTube mode + Sleep timer chips
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // RoundedCornerShape(50) is a percentage, so each corner rounds by half the chip's
            // height and gives a pill at any text width.
            val chipShape = RoundedCornerShape(50)
            // Only the YouTube chip reacts to taps; for other sources the modifier is empty and
            // the chip is a plain label.
            Surface(
                modifier = if (isYouTube) {
                    Modifier.clickable {
                        // The update is sent as a transform of the current settings rather than a
                        // copy of the `settings` parameter, so the flag is flipped against
                        // whatever value the receiver holds at that moment.
                        onUpdateSettings { current ->
                            current.copy(youtubeResumeEnabled = !current.youtubeResumeEnabled)
                        }
                    }
                } else Modifier,
                shape = chipShape,
                color = SurfaceElevated,
            ) {
                Text(
                    text =
                        when {
                            // Branch order matters. YouTube wins over every other state.
                            isYouTube && settings.youtubeResumeEnabled -> "YouTube · Resume ON"
                            isYouTube -> "YouTube · Resume OFF"
                            !state.isOfflinePlaying -> "Online Stream"
                            else -> "Streaming"
                        },
                    color = if (isYouTube) accent else TextSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                )
            }

            // The timer chip is only composed while a timer runs; with SpaceBetween the mode chip
            // stays at the left edge either way.
            if (sleepTimer.isActive) {
                Surface(
                    modifier = Modifier.clickable { showSleepModal.value = true },
                    shape = RoundedCornerShape(50),
                    color = AmberAccent.copy(alpha = 0.2f),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Icon(
                            Icons.Rounded.Bedtime,
                            null,
                            Modifier.size(12.dp),
                            tint = AmberAccent,
                        )
                        // remainingSeconds is turned into milliseconds with a Long multiplier, so
                        // the product cannot overflow Int; for example, 90 seconds becomes 90000
                        // ms before formatting.
                        Text(AudioFileUtils.formatDuration(sleepTimer.remainingSeconds * 1000L), color = AmberAccent, fontSize = 11.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // Cover art
        BookCoverThumb(
            title = state.title,
            coverUrl = state.coverUrl,
            modifier = Modifier.size(205.dp),
            cornerRadius = 24.dp,
        )

        Spacer(Modifier.height(18.dp))

        // Track / book title
        Text(
            text = track?.title ?: state.title,
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(4.dp))
        // The position is shown 1-based, and the total is clamped to at least 1. Index 2 in a
        // 7-item queue reads "(3/7)", and an empty queue with index 0 reads "(1/1)" instead of
        // "(1/0)".
        Text(
            text = "${state.title} (${state.currentTrackIndex + 1}/${state.queue.size.coerceAtLeast(1)})",
            color = accent,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(16.dp))

        // Seekbar
        val sliderValue = if (isDraggingSlider.value) dragFraction.floatValue else liveFraction
        // Remembered without keys, so the lambda keeps the first isDraggingSlider and dragFraction
        // objects it saw. The first change marks a drag, which switches sliderValue to
        // dragFraction so live position updates do not pull the thumb back under the finger.
        val onValueChange =
            remember {
                { newValue: Float ->
                    isDraggingSlider.value = true
                    dragFraction.floatValue = newValue
                }
            }
        // Keyed on onSeekToMs and durationMs so a new track length rebuilds the conversion. A
        // fraction of 0.25 over 3,600,000 ms seeks to 900,000 ms. The seek is issued before the
        // drag flag clears, and only then does the slider fall back to liveFraction.
        val onValueChangeFinished =
            remember(onSeekToMs, durationMs) {
                {
                    onSeekToMs((dragFraction.floatValue * durationMs).toLong())
                    isDraggingSlider.value = false
                }
            }
        // The Slider uses its default 0..1 range, so both sliderValue and the dragged value are
        // fractions of the duration, not milliseconds.
        Slider(
            value = sliderValue,
            onValueChange = onValueChange,
            onValueChangeFinished = onValueChangeFinished,
            colors =
                SliderDefaults.colors(
                    thumbColor = accent,
                    activeTrackColor = accent,
                    inactiveTrackColor = SurfaceElevated,
                ),
        )

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // During a drag the label follows the thumb and is computed with durationMs; otherwise
            // it shows the player's reported position.
            val displayPositionMs =
                if (isDraggingSlider.value) (dragFraction.floatValue * durationMs).toLong() else state.currentPositionMs
            Text(AudioFileUtils.formatDuration(displayPositionMs), color = TextSecondary, fontSize = 12.sp)
            // The remaining time is computed against currentDurationMs and clamped at zero. A
            // 600,000 ms track at 150,000 ms shows "-" plus the formatted 450,000 ms. An unknown
            // or zero duration shows "--:--".
            Text(
                text = if (state.currentDurationMs > 0) "-${AudioFileUtils.formatDuration((state.currentDurationMs - displayPositionMs).coerceAtLeast(0))}" else "--:--",
                color = TextSecondary,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(14.dp))

        // ── Playback controls — adaptive layout ──────────────────────────────
        //
        // Always exactly 5 slots so the play button falls on the horizontal center.
        //
        // Music:   shuffle │ prevTrack │ [PLAY] │ nextTrack │ repeat
        // Other:   prevTrack │ seekBack  │ [PLAY] │ seekForward │ nextTrack
        //
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The secondary icons, the tonal seek buttons and the central play button have
            // separate sizes, so the centre control stays the most prominent.
            val secondaryIconSize = 30.dp
            val fillBtnSize = 50.dp
            val playBtnSize = 70.dp

            // Both layouts fill slots 1–2 here and slots 4–5 after the play button. That keeps
            // exactly five children under SpaceEvenly with play in the middle.
            if (isMusicStyle) {
                // Slot 1 — shuffle toggle
                IconButton(onClick = onToggleShuffle) {
                    // The shuffle icon depends on two flags. On and online gives ShuffleOn, on and
                    // offline gives Shuffle, off and online gives NotInterested, and off and
                    // offline gives PlaylistPlay. The accent tint follows the shuffle flag alone.
                    val shuffleOn = state.shuffleEnabled
                    Icon(
                        when {
                            shuffleOn && !state.isOfflinePlaying -> Icons.Rounded.ShuffleOn
                            shuffleOn -> Icons.Rounded.Shuffle
                            !state.isOfflinePlaying -> Icons.Rounded.NotInterested
                            else -> Icons.AutoMirrored.Rounded.PlaylistPlay
                        },
                        "Shuffle",
                        Modifier.size(secondaryIconSize),
                        tint = if (shuffleOn) accent else TextSecondary,
                    )
                }
                // Slot 2 — previous track
                IconButton(onClick = onPrevTrack) {
                    Icon(Icons.Rounded.SkipPrevious, "Previous", Modifier.size(secondaryIconSize), tint = TextSecondary)
                }
            } else {
                // Slot 1 — previous track
                IconButton(onClick = onPrevTrack) {
                    Icon(Icons.Rounded.SkipPrevious, "Previous Track", Modifier.size(secondaryIconSize), tint = TextSecondary)
                }
                // Slot 2 — rewind
                val onSeekBack = remember(onSeekDeltaSeconds, settings) { { onSeekDeltaSeconds(-settings.rewindSeconds) } }
                // The rewind lambda negates the configured step, so a 15-second setting calls
                // onSeekDeltaSeconds(-15). It is rebuilt whenever settings change, so a new step
                // takes effect at once.
                FilledTonalIconButton(
                    onClick = onSeekBack,
                    modifier = Modifier.size(fillBtnSize),
                ) {
                    // The glyph comes from seekIcon, so steps other than 5, 10 and 30 seconds show
                    // the plain Replay icon.
                    Icon(seekIcon(settings.rewindSeconds, forward = false), "Rewind", Modifier.size(28.dp))
                }
            }

            // Slot 3 — big play / pause (center)
            Box(
                modifier =
                    Modifier
                        .size(playBtnSize)
                        .clip(CircleShape)
                        .background(accent)
                        .clickable { onTogglePlay() },
                contentAlignment = Alignment.Center,
            ) {
                // While buffering, the icon is replaced by a spinner, but the circle keeps its
                // click handler, so play/pause can still be toggled.
                if (state.isBuffering) {
                    // The spinner and the play icon share one dark colour so both read against the
                    // accent-filled circle.
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color(0xFF061320), strokeWidth = 3.dp)
                } else {
                    Icon(
                        if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = "Play/Pause",
                        modifier = Modifier.size(40.dp),
                        tint = Color(0xFF061320),
                    )
                }
            }

            if (isMusicStyle) {
                // Slot 4 — next track
                IconButton(onClick = onNextTrack) {
                    Icon(Icons.Rounded.SkipNext, "Next", Modifier.size(secondaryIconSize), tint = TextSecondary)
                }
                // Slot 5 — repeat toggle
                IconButton(onClick = onCycleRepeat) {
                    // The repeat icon checks REPEAT_MODE_ONE first, so single-track repeat shows
                    // RepeatOne even when not offline. For other modes, playback that is not
                    // offline shows NotInterested and offline playback shows Repeat.
                    Icon(
                        when {
                            state.repeatMode == Player.REPEAT_MODE_ONE -> Icons.Rounded.RepeatOne
                            !state.isOfflinePlaying -> Icons.Rounded.NotInterested
                            else -> Icons.Rounded.Repeat
                        },
                        contentDescription = "Repeat",
                        modifier = Modifier.size(secondaryIconSize),
                        tint = if (state.repeatMode != Player.REPEAT_MODE_OFF) accent else TextSecondary,
                    )
                }
            } else {
                // Slot 4 — fast forward
                val onSeekForward = remember(onSeekDeltaSeconds, settings) { { onSeekDeltaSeconds(settings.forwardSeconds) } }
                // Forward seeks pass the configured step unchanged, so a 30-second setting calls
                // onSeekDeltaSeconds(30) and shows Forward30.
                FilledTonalIconButton(
                    onClick = onSeekForward,
                    modifier = Modifier.size(fillBtnSize),
                ) {
                    Icon(seekIcon(settings.forwardSeconds, forward = true), "Fast Forward", Modifier.size(28.dp))
                }
                // Slot 5 — next track
                IconButton(onClick = onNextTrack) {
                    Icon(Icons.Rounded.SkipNext, "Next Track", Modifier.size(secondaryIconSize), tint = TextSecondary)
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // Bottom action bar — differs by content type
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = SurfaceCard,
        ) {
            // This branch follows isMusic, not isMusicStyle, so which bottom bar appears is
            // decided separately from the control layout above.
            if (isMusic) {
                // Music:   Queue | Lock | Timer
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SubBtn(
                        Icons.AutoMirrored.Rounded.QueueMusic,
                        "Queue",
                        isActive = false,
                        onClick = { showQueueModal.value = true },
                    )
                    SubBtn(Icons.Rounded.LockOpen, "Lock", false) { }
                    // The timer button shares the chip's condition: Bedtime and the active state
                    // while a timer runs, TimerOff otherwise. In both cases it opens the same
                    // sleep modal.
                    SubBtn(
                        if (sleepTimer.isActive) Icons.Rounded.Bedtime else Icons.Rounded.TimerOff,
                        "Timer",
                        isActive = sleepTimer.isActive,
                        onClick = { showSleepModal.value = true },
                    )
                }
            } else {
                // Non-music: 2 fixed + 2 scrollable items
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // ── Fixed section ──────────────────────────────────────
                    // Timer — opens the sleep timer modal
                    SubBtn(
                        vector = if (sleepTimer.isActive) Icons.Rounded.Bedtime else Icons.Rounded.TimerOff,
                        label  = "Timer",
                        isActive = sleepTimer.isActive,
                        onClick = { showSleepModal.value = true },
                    )
                    // Speed — opens the playback speed modal
                    SubBtn(
                        vector = Icons.Rounded.Speed,
                        label  = "Speed",
                        isActive = false,
                        onClick = { showSpeedModal.value = true },
                    )

                    // ── Scrollable section ─────────────────────────────────
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Queue and Bookmarks sit inside a weighted, horizontally scrolling row.
                        // Timer and Speed keep their full width, and these two scroll when space
                        // runs short.
                        SubBtn(
                            vector = Icons.AutoMirrored.Rounded.QueueMusic,
                            label  = "Queue",
                            isActive = false,
                            onClick = { showQueueModal.value = true },
                        )
                        // The label includes the count only when bookmarks exist; three bookmarks
                        // read "Bookmarks (3)" and none reads "Bookmarks".
                        SubBtn(
                            vector = Icons.Rounded.BookmarkBorder,
                            label  = if (itemBookmarks.isNotEmpty()) "Bookmarks (${itemBookmarks.size})" else "Bookmarks",
                            isActive = false,
                            onClick = { showBookmarkModal.value = true },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Material has numbered seek icons only for 5, 10 and 30 seconds; other steps get the plain icon.
 */
private fun seekIcon(seconds: Int, forward: Boolean): ImageVector = when (seconds) {
    // The `forward` flag picks the direction, and the numeric match picks the glyph: a 10-second
    // forward step gives Forward10, and a 15-second rewind falls through to the plain Replay icon.
    5 -> if (forward) Icons.Rounded.Forward5 else Icons.Rounded.Replay5
    10 -> if (forward) Icons.Rounded.Forward10 else Icons.Rounded.Replay10
    30 -> if (forward) Icons.Rounded.Forward30 else Icons.Rounded.Replay30
    else -> if (forward) Icons.Rounded.FastForward else Icons.Rounded.Replay
}
