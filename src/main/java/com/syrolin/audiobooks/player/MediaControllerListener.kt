package com.syrolin.audiobooks.player

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.flow.update

class MediaControllerListener(
    private val model: AudiobookViewModel,
    private val controller: MediaController
) : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Kiểm tra nếu hẹn giờ đang bật và tuỳ chọn dừng lại ở cuối chương/bài được chọn
        if (model._sleepTimer.value.isActive && model._sleepTimer.value.stopAtEndOfTrack) {
            // Trạng thái Player chuyển sang Item mới (hết chương/hết bài tự chuyển sang bài kế)
            // MEDIA_ITEM_TRANSITION_REASON_AUTO (reason = 1)
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                // The next item is already loaded, so playback stops at its start, and the timer
                // is cancelled so it does not fire again.
                controller.pause()
                model.cancelSleepTimer()
                model.emitMessage("Đã tạm dừng khi kết thúc chương/bài (Hẹn giờ).")
            }
        }
    }

    // Every change the controller reports (item, play state, position, speed, shuffle, repeat)
    // reaches the view model's player state.
    override fun onEvents(player: Player, events: Player.Events) {
        model.syncPlayerState()
    }

    override fun onPlayerError(error: PlaybackException) {
        val errMsg = "Lỗi phát âm thanh: ${error.localizedMessage ?: error.errorCodeName}"
        // Clears buffering so the UI stops waiting after an error.
        model._playerState.update { it.copy(isBuffering = false, errorMessage = errMsg) }
        model.emitMessage(errMsg)
    }
}
