/*
 * Toggles playback. While playing, it saves progress with force and then pauses. Otherwise it
 * rewinds to the start if playback had ended, then plays. The controls are shown in every case,
 * and with a null player that is the only change.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayPauseAction(
    private val player: ExoPlayer?,
    private val onPlaybackProgress: (String, Long, Long) -> Unit,
    private val task: DownloadTask,
    private val durationMs: MutableLongState,
    private val lastProgressSaveElapsedMs: MutableLongState,
    private val playbackState: MutableState<Int>,
    private val positionMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        player?.apply {
            if (isPlaying) {
                // Progress is saved before pause() so the stored position matches where playback
                // stops.
                persistPlaybackProgress(
                    player = this,
                    onPlaybackProgress = onPlaybackProgress,
                    task = task,
                    durationMs = durationMs,
                    lastProgressSaveElapsedMs = lastProgressSaveElapsedMs,
                    force = true,
                )
                pause()
            } else {
                // Restart from the beginning once playback has ended.
                if (this@PlayPauseAction.playbackState.value == Player.STATE_ENDED) {
                    // positionMs is reset along with the seek, so the shown position is zero at
                    // once rather than left at the end.
                    positionMs.longValue = 0L
                    seekTo(0L)
                }
                play()
            }
        }
        controlsVisible.value = true
    }
}
