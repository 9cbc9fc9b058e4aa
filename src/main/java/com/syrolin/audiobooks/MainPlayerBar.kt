/*
 * Connects the mini player bar to the activity's view model. Expanding only sets the shared
 * showNowPlayingSheet flag to true, so whoever owns that state must reset it. The play, rewind and
 * next controls call playback methods on the view model directly, using the current settings.
 */
package com.syrolin.audiobooks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syrolin.audiobooks.model.AppSettings
import com.syrolin.audiobooks.model.MediaCategory
import com.syrolin.audiobooks.player.ActivePlayerUiState
import com.syrolin.audiobooks.ui.screens.MiniPlayerBar

@Composable
internal fun MainPlayerBar(
    playerState: ActivePlayerUiState,
    settings: AppSettings,
    activity: MainActivity,
    showNowPlayingSheet: MutableState<Boolean>,
) {
    MiniPlayerBar(
        state = playerState,
        rewindSeconds = settings.rewindSeconds,
        youtubeResumeEnabled = settings.youtubeResumeEnabled,
        onExpand = { showNowPlayingSheet.value = true },
        onRewindOrPrev = {
            // Music, and YouTube without resume, step back a track instead of seeking
            if (playerState.category == MediaCategory.MUSIC ||
                (playerState.category == MediaCategory.YOUTUBE && !settings.youtubeResumeEnabled)
            ) {
                activity.viewModel.previousTrack()
            } else {
                // Every other category, including YouTube with resume enabled, seeks within the
                // current item; with rewindSeconds of 15, this seeks by -15 seconds.
                activity.viewModel.seekBySeconds(-settings.rewindSeconds)
            }
        },
        onTogglePlay = { activity.viewModel.togglePlayPause() },
        onNextTrack = { activity.viewModel.nextTrack() },
    )
}
