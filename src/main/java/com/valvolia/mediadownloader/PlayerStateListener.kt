/*
 * Mirrors ExoPlayer events into the Compose states the player screen reads: playing flag, playback
 * state, duration, position, first rendered frame and errors. It also saves progress with force
 * when playback ends and decides when to reveal the controls. The player it is given is the one it
 * listens to, and its duration and position are read back on every state change.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max

internal class PlayerStateListener(
    private val isPlaying: MutableState<Boolean>,
    private val longPressFastForwardActive: MutableState<Boolean>,
    private val playbackState: MutableState<Int>,
    private val controlsVisible: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val onPlaybackProgress: (String, Long, Long) -> Unit,
    private val task: DownloadTask,
    private val lastProgressSaveElapsedMs: MutableLongState,
    private val sharedPreviewVisible: MutableState<Boolean>,
    private val playbackError: MutableState<String>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying.value = isPlaying
        // Controls appear on pause only when the pause is not part of a long-press fast forward
        // and playback has not ended; the ended case is handled in onPlaybackStateChanged.
        if (
            !isPlaying &&
            !longPressFastForwardActive.value &&
            playbackState.value != Player.STATE_ENDED
        ) {
            controlsVisible.value = true
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        this.playbackState.value = playbackState
        // C.TIME_UNSET means the duration is not known yet and maps to 0, and negatives clamp to
        // 0; a 90_000 ms file stores 90_000, while an unprepared one stores 0.
        val rawDuration = player.duration
        durationMs.longValue =
            if (rawDuration == C.TIME_UNSET) 0L else max(0L, rawDuration)
        positionMs.longValue = max(0L, player.currentPosition)
        // On reaching the end, progress is saved with force and controls are shown, which
        // onIsPlayingChanged skips for this state.
        if (playbackState == Player.STATE_ENDED) {
            persistPlaybackProgress(
                player = player,
                onPlaybackProgress = onPlaybackProgress,
                task = task,
                durationMs = durationMs,
                lastProgressSaveElapsedMs = lastProgressSaveElapsedMs,
                force = true,
            )
            controlsVisible.value = true
        }
    }

    override fun onRenderedFirstFrame() {
        // Once real video frames render, the shared preview is hidden.
        sharedPreviewVisible.value = false
    }

    override fun onPlayerError(error: PlaybackException) {
        // Falls back to a fixed message when the exception has no localized text.
        playbackError.value = error.localizedMessage ?: "无法播放该文件"
        AppLogger.error(
            "player",
            "playbackError",
            error,
            "taskId" to task.id,
            "filePath" to task.filePath,
        )
    }
}
