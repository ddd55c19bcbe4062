/*
 * Completes a seek. It clamps the target, moves the player and the shown position, reports the new
 * progress at once and clears the seeking flag.
 */
package com.valvolia.mediadownloader

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.max

internal class SeekAction(
    private val player: ExoPlayer?,
    private val onPlaybackProgress: (String, Long, Long) -> Unit,
    private val task: DownloadTask,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val lastProgressSaveElapsedMs: MutableLongState,
    private val isSeeking: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(targetPosition: Long) {
        // The range is 0..max(1, duration), so it stays valid when the duration is 0: target 5_000
        // with duration 0 gives 1, and target -200 with duration 60_000 gives 0.
        val boundedPosition = targetPosition.coerceIn(0L, max(1L, durationMs.longValue))
        positionMs.longValue = boundedPosition
        player?.seekTo(boundedPosition)
        // Progress is reported here directly rather than through persistPlaybackProgress, so the
        // last-save time is stamped by hand.
        lastProgressSaveElapsedMs.longValue = SystemClock.elapsedRealtime()
        onPlaybackProgress(task.id, boundedPosition, durationMs.longValue)
        isSeeking.value = false
        controlsVisible.value = true
    }
}
