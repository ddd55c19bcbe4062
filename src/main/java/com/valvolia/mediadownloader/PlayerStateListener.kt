package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max

/**
 * Mirrors ExoPlayer callbacks into the Compose state holders and saves progress when playback
 * ends.
 */
internal class PlayerStateListener(
    private val isPlayingDelegate: MutableState<Boolean>,
    private val longPressFastForwardActiveDelegate: MutableState<Boolean>,
    private val playbackStateDelegate: MutableState<Int>,
    private val controlsVisibleDelegate: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val durationMsDelegate: MutableLongState,
    private val positionMsDelegate: MutableLongState,
    private val onPlaybackProgress: (String, Long, Long) -> Unit,
    private val task: DownloadTask,
    private val lastProgressSaveElapsedMsDelegate: MutableLongState,
    private val sharedPreviewVisibleDelegate: MutableState<Boolean>,
    private val playbackErrorDelegate: MutableState<String>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingDelegate.value = isPlaying
        // Controls appear on any stop except while long-press fast-forward is held or playback has
        // ended. The ended case is handled in onPlaybackStateChanged after its save.
        if (
            !isPlaying &&
            !longPressFastForwardActiveDelegate.value &&
            playbackStateDelegate.value != Player.STATE_ENDED
        ) {
            controlsVisibleDelegate.value = true
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        playbackStateDelegate.value = playbackState
        val rawDuration = player.duration
        // An unknown duration (C.TIME_UNSET) and negative values are stored as 0, which SeekAction
        // treats as unknown.
        durationMsDelegate.longValue =
            if (rawDuration == C.TIME_UNSET) 0L else max(0L, rawDuration)
        // Negative positions are clamped to 0, so the stored position is never below 0.
        positionMsDelegate.longValue = max(0L, player.currentPosition)
        if (playbackState == Player.STATE_ENDED) {
            // Reaching the end forces a save, so the final position is kept.
            persistPlaybackProgress(
                player = player,
                onPlaybackProgress = onPlaybackProgress,
                task = task,
                durationMsDelegate = durationMsDelegate,
                lastProgressSaveElapsedMsDelegate = lastProgressSaveElapsedMsDelegate,
                force = true,
            )
            controlsVisibleDelegate.value = true
        }
    }

    override fun onRenderedFirstFrame() {
        // The shared preview stays up until a real video frame has been drawn.
        sharedPreviewVisibleDelegate.value = false
    }

    override fun onPlayerError(error: PlaybackException) {
        // The error message is used when present, otherwise a fixed fallback text. The error is
        // logged in both cases.
        playbackErrorDelegate.value = error.localizedMessage ?: "无法播放该文件"
        AppLogger.error(
            "player",
            "playbackError",
            error,
            "taskId" to task.id,
            "filePath" to task.filePath,
        )
    }
}
